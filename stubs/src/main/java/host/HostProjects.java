// The host stand-in's project manager: a project is a node under /content/projects whose jcr:content holds
// jcr:title, cq:template (the template path it was made from) and active.
package host;

import com.adobe.cq.projects.api.Project;
import com.adobe.cq.projects.api.ProjectFilter;
import com.adobe.cq.projects.api.ProjectManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

final class HostProjects implements ProjectManager {

    static final String ROOT = "/content/projects";

    private final ResourceResolver resolver;

    HostProjects(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    static void register(Host host) {
        host.registerAdapter(ResourceResolver.class, ProjectManager.class,
                (java.util.function.Function<ResourceResolver, ProjectManager>) HostProjects::new);
        host.registerAdapter(Resource.class, Project.class, (java.util.function.Function<Resource, Project>) HostProjects::project);
    }

    static Project project(Resource resource) {
        return resource != null && resource.getChild("jcr:content") != null
                && resource.getChild("jcr:content").getValueMap().containsKey("cq:template") ? new HostProject(resource) : null;
    }

    @Override
    public Project createProject(String name, String title, String templatePath) {
        try {
            Session session = resolver.adaptTo(Session.class);
            Node root = JcrUtils.getOrCreateByPath(ROOT, "sling:Folder", session);
            if (root.hasNode(name)) {
                throw new IllegalStateException("project " + ROOT + "/" + name + " exists");
            }
            Node project = root.addNode(name, "nt:unstructured");
            Node content = project.addNode("jcr:content", "nt:unstructured");
            content.setProperty("jcr:title", title);
            content.setProperty("cq:template", templatePath);
            content.setProperty("active", true);
            session.save();
            return project(resolver.getResource(project.getPath()));
        } catch (RepositoryException e) {
            throw new IllegalStateException("project " + name + " not created: " + e.getMessage(), e);
        }
    }

    @Override
    public Iterator<Project> getProjects(ProjectFilter filter, int offset, int limit) {
        List<Project> found = new ArrayList<>();
        collect(resolver.getResource(ROOT), filter, found);
        int from = Math.min(Math.max(offset, 0), found.size());
        int to = limit < 0 ? found.size() : Math.min(found.size(), from + limit);
        return new ArrayList<>(found.subList(from, to)).iterator();
    }

    private static void collect(Resource folder, ProjectFilter filter, List<Project> found) {
        if (folder == null) {
            return;
        }
        for (Resource child : folder.getChildren()) {
            Project project = project(child);
            if (project == null) {
                collect(child, filter, found);
                continue;
            }
            ValueMap content = child.getChild("jcr:content").getValueMap();
            boolean active = content.get("active", Boolean.TRUE);
            if ((filter == null || filter.getActive() == null || filter.getActive() == active)
                    && (filter == null || filter.getProjectTemplates() == null
                            || filter.getProjectTemplates().contains(content.get("cq:template", String.class)))) {
                found.add(project);
            }
        }
    }

    static final class HostProject implements Project {
        private final Resource resource;

        HostProject(Resource resource) {
            this.resource = resource;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T adaptTo(Class<T> type) {
            if (type == Resource.class) {
                return (T) resource;
            }
            if (type == com.day.cq.wcm.api.Template.class) {
                Resource template = resource.getResourceResolver().getResource(
                        resource.getChild("jcr:content").getValueMap().get("cq:template", ""));
                return template == null ? null : template.adaptTo(type);
            }
            return resource.adaptTo(type);
        }
    }
}
