// The host stand-in's page manager: a page is a cq:Page node with a cq:PageContent jcr:content that holds its
// properties (jcr:title, cq:template, ...); a new page takes its template's "initial" content; revisions
// are JCR versions of the page node. Copies are made in the caller's session, unsaved.
package host;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.PageManagerFactory;
import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.Template;
import com.day.cq.wcm.api.WCMException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

final class HostPages implements PageManager {

    static final PageManagerFactory FACTORY = new PageManagerFactory() {
    };

    private final ResourceResolver resolver;

    HostPages(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    static boolean isA(Resource resource, String type) {
        Node node = resource == null ? null : resource.adaptTo(Node.class);
        try {
            return node != null && node.isNodeType(type);
        } catch (RepositoryException e) {
            return false;
        }
    }

    static Page page(Resource resource) {
        return isA(resource, "cq:Page") ? new HostPage(resource) : null;
    }

    /** A cq:Template node, or any resource with a jcr:content child, read as a template. */
    static Template template(Resource resource) {
        return isA(resource, "cq:Template") || resource.getChild("jcr:content") != null ? new HostTemplate(resource)
                : null;
    }

    private Session session() {
        return resolver.adaptTo(Session.class);
    }

    @Override
    public Page getPage(String path) {
        return path == null ? null : page(resolver.getResource(path));
    }

    @Override
    public Page create(String parentPath, String pageName, String template, String title, boolean autoSave)
            throws WCMException {
        try {
            Node parent = session().getNode(parentPath);
            String name = pageName != null && !pageName.isEmpty() ? pageName
                    : title.trim().toLowerCase().replaceAll("[^a-z0-9_-]+", "-");
            if (parent.hasNode(name)) {
                throw new WCMException("page " + parentPath + "/" + name + " exists");
            }
            Node page = parent.addNode(name, "cq:Page");
            Node content = page.addNode("jcr:content", "cq:PageContent");
            if (template != null && session().nodeExists(template + "/initial")) {
                Node initial = session().getNode(template + "/initial");
                for (NodeIterator it = initial.getNodes(); it.hasNext();) {
                    Node child = it.nextNode();
                    copyTree(child, child.getName().equals("jcr:content") ? content : page.addNode(child.getName(),
                            child.getPrimaryNodeType().getName()), false);
                }
            }
            if (template != null) {
                content.setProperty("cq:template", template);
            }
            if (title != null) {
                content.setProperty("jcr:title", title);
            }
            content.setProperty("cq:lastModified", Calendar.getInstance());
            content.setProperty("cq:lastModifiedBy", session().getUserID());
            if (autoSave) {
                session().save();
            }
            return getPage(page.getPath());
        } catch (RepositoryException e) {
            throw new WCMException("cannot create page " + pageName + " under " + parentPath, e);
        }
    }

    @Override
    public void delete(Page page, boolean shallow, boolean autoSave) throws WCMException {
        delete(page == null ? null : page.adaptTo(Resource.class), shallow, autoSave, false);
    }

    @Override
    public void delete(Resource resource, boolean shallow) throws WCMException {
        delete(resource, shallow, true, false);
    }

    /** Shallow keeps the child pages and removes the content only; archive is kept by the version store anyway. */
    @Override
    public void delete(Resource resource, boolean shallow, boolean autoSave, boolean archive) throws WCMException {
        if (resource == null) {
            throw new WCMException("nothing to delete");
        }
        try {
            Node node = session().getNode(resource.getPath());
            boolean children = false;
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                children |= !it.nextNode().getName().equals("jcr:content");
            }
            if (shallow && children && node.hasNode("jcr:content")) {
                node.getNode("jcr:content").remove();
            } else {
                node.remove();
            }
            if (autoSave) {
                session().save();
            }
        } catch (RepositoryException e) {
            throw new WCMException("cannot delete " + resource.getPath(), e);
        }
    }

    /** Copies to the destination path (another free name there if resolveConflict), before the sibling beforeName. */
    @Override
    public Resource copy(Resource resource, String destination, String beforeName, boolean shallow,
            boolean resolveConflict) throws WCMException {
        if (resource == null) {
            throw new WCMException("nothing to copy");
        }
        try {
            Node source = session().getNode(resource.getPath());
            int slash = destination.lastIndexOf('/');
            Node parent = session().getNode(slash == 0 ? "/" : destination.substring(0, slash));
            String name = destination.substring(slash + 1);
            if (parent.hasNode(name)) {
                if (!resolveConflict) {
                    throw new WCMException(destination + " exists");
                }
                int i = 0;
                while (parent.hasNode(name + i)) {
                    i++;
                }
                name = name + i;
            }
            Node copy = parent.addNode(name, source.getPrimaryNodeType().getName());
            copyTree(source, copy, shallow);
            if (beforeName != null && !beforeName.equals(name) && parent.hasNode(beforeName)
                    && parent.getPrimaryNodeType().hasOrderableChildNodes()) {
                parent.orderBefore(name, beforeName);
            }
            // The copy is handed back with nothing saved, whereas AEM's copy with these five
            // arguments saves the changes itself.
            return resolver.getResource(copy.getPath());
        } catch (RepositoryException e) {
            throw new WCMException("cannot copy " + resource.getPath() + " to " + destination, e);
        }
    }

    /** Copies mixins, properties and child nodes (shallow: only jcr:content) into an existing node. */
    static void copyTree(Node from, Node to, boolean shallow) throws RepositoryException {
        for (NodeType mixin : from.getMixinNodeTypes()) {
            to.addMixin(mixin.getName());
        }
        for (PropertyIterator it = from.getProperties(); it.hasNext();) {
            Property p = it.nextProperty();
            if (!p.getDefinition().isProtected()) {
                if (p.isMultiple()) {
                    to.setProperty(p.getName(), p.getValues(), p.getType());
                } else {
                    to.setProperty(p.getName(), p.getValue());
                }
            }
        }
        for (NodeIterator it = from.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            if (!shallow || child.getName().equals("jcr:content")) {
                copyTree(child, to.addNode(child.getName(), child.getPrimaryNodeType().getName()), false);
            }
        }
    }

    @Override
    public Revision createRevision(Page page) throws WCMException {
        try {
            Node node = session().getNode(page.getPath());
            if (!node.isNodeType("mix:versionable")) {
                node.addMixin("mix:versionable");
            }
            session().save();
            Version v = session().getWorkspace().getVersionManager().checkpoint(page.getPath());
            return revision(v, v.getContainingHistory());
        } catch (RepositoryException e) {
            throw new WCMException("cannot make a revision of " + page.getPath(), e);
        }
    }

    /** Newest first. */
    @Override
    public Collection<Revision> getRevisions(String path, Calendar cal) throws WCMException {
        List<Revision> revisions = new ArrayList<>();
        try {
            if (!session().nodeExists(path) || !session().getNode(path).isNodeType("mix:versionable")) {
                return revisions;
            }
            VersionManager vm = session().getWorkspace().getVersionManager();
            VersionHistory history = vm.getVersionHistory(path);
            for (VersionIterator it = history.getAllVersions(); it.hasNext();) {
                Version v = it.nextVersion();
                if (!v.getName().equals("jcr:rootVersion") && (cal == null || !v.getCreated().before(cal))) {
                    revisions.add(0, revision(v, history));
                }
            }
            return revisions;
        } catch (RepositoryException e) {
            throw new WCMException("cannot read the revisions of " + path, e);
        }
    }

    private static Revision revision(Version v, VersionHistory history) throws RepositoryException {
        String[] labels = history.getVersionLabels(v);
        String label = labels.length > 0 ? labels[0] : "";
        return () -> label;
    }

    static final class HostPage implements Page {
        private final Resource resource;

        HostPage(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String getPath() {
            return resource.getPath();
        }

        @Override
        public String getTitle() {
            return getProperties().get("jcr:title", String.class);
        }

        @Override
        public Resource getContentResource() {
            return resource.getChild("jcr:content");
        }

        @Override
        public ValueMap getProperties() {
            Resource content = getContentResource();
            return content == null ? ValueMap.EMPTY : content.getValueMap();
        }

        @Override
        public Iterator<Page> listChildren() {
            List<Page> pages = new ArrayList<>();
            for (Resource child : resource.getChildren()) {
                Page p = page(child);
                if (p != null) {
                    pages.add(p);
                }
            }
            return pages.iterator();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> A adaptTo(Class<A> type) {
            return type == Resource.class ? (A) resource : resource.adaptTo(type);
        }
    }

    static final class HostTemplate implements Template {
        private final Resource resource;

        HostTemplate(Resource resource) {
            this.resource = resource;
        }

        /** A property of the template node, else of its jcr:content. */
        private <T> T get(String name, Class<T> type) {
            T value = resource.getValueMap().get(name, type);
            Resource content = resource.getChild("jcr:content");
            return value != null || content == null ? value : content.getValueMap().get(name, type);
        }

        @Override
        public String getPath() {
            return resource.getPath();
        }

        @Override
        public String getTitle() {
            return get("jcr:title", String.class);
        }

        @Override
        public String getDescription() {
            return get("jcr:description", String.class);
        }

        @Override
        public Long getRanking() {
            return get("ranking", Long.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> A adaptTo(Class<A> type) {
            return type == Resource.class ? (A) resource : resource.adaptTo(type);
        }
    }
}
