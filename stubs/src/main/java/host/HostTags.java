// The host stand-in's tag manager: tags are cq:Tag nodes under /content/cq:tags, the first level being the
// namespaces; the id "ns:a/b" names /content/cq:tags/ns/a/b ("a/b" alone lies in the namespace "default").
// Tags set on a resource are the ids in its cq:tags property.
package host;

import com.day.cq.tagging.JcrTagManagerFactory;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

final class HostTags implements TagManager {

    static final String ROOT = "/content/cq:tags";

    private final ResourceResolver resolver;

    HostTags(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    static final JcrTagManagerFactory FACTORY = HostTags::new;

    @Override
    public Tag resolve(String tagId) {
        if (tagId == null || tagId.isEmpty()) {
            return null;
        }
        String path;
        if (tagId.startsWith("/")) {
            path = tagId;
        } else {
            int colon = tagId.indexOf(':');
            String ns = colon < 0 ? "default" : tagId.substring(0, colon);
            String rest = colon < 0 ? tagId : tagId.substring(colon + 1);
            path = ROOT + "/" + ns + (rest.isEmpty() ? "" : "/" + rest);
        }
        Resource r = resolver.getResource(path);
        return r != null && path.startsWith(ROOT + "/") && "cq:Tag".equals(r.getResourceType()) ? new HostTag(r)
                : null;
    }

    @Override
    public Tag[] getTags(Resource resource) {
        List<Tag> tags = new ArrayList<>();
        if (resource != null) {
            for (String id : resource.getValueMap().get("cq:tags", new String[0])) {
                Tag tag = resolve(id);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags.toArray(new Tag[0]);
    }

    @Override
    public void setTags(Resource resource, Tag[] tags, boolean autoSave) {
        Node node = resource.adaptTo(Node.class);
        String[] ids = new String[tags == null ? 0 : tags.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tags[i].getTagID();
        }
        try {
            node.setProperty("cq:tags", ids);
            if (autoSave) {
                node.getSession().save();
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot set tags on " + resource.getPath(), e);
        }
    }

    @Override
    public Iterator<Tag> getNamespacesIter() {
        Resource root = resolver.getResource(ROOT);
        return root == null ? new ArrayList<Tag>().iterator() : children(root);
    }

    @Override
    public Tag[] getNamespaces() {
        List<Tag> namespaces = new ArrayList<>();
        getNamespacesIter().forEachRemaining(namespaces::add);
        return namespaces.toArray(new Tag[0]);
    }

    @Override
    public Tag createTag(String tagId, String title, String description) {
        int colon = tagId.indexOf(':');
        String ns = colon < 0 ? "default" : tagId.substring(0, colon);
        String rest = colon < 0 ? tagId : tagId.substring(colon + 1);
        String path = ROOT + "/" + ns + (rest.isEmpty() ? "" : "/" + rest);
        try {
            javax.jcr.Session session = resolver.adaptTo(javax.jcr.Session.class);
            Node node = org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath(path, "cq:Tag", session);
            if (title != null) {
                node.setProperty("jcr:title", title);
            }
            if (description != null) {
                node.setProperty("jcr:description", description);
            }
            session.save();
            return resolve(path);
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot create tag " + tagId, e);
        }
    }

    private static Iterator<Tag> children(Resource parent) {
        List<Tag> tags = new ArrayList<>();
        for (Resource child : parent.getChildren()) {
            if ("cq:Tag".equals(child.getResourceType())) {
                tags.add(new HostTag(child));
            }
        }
        return tags.iterator();
    }

    static final class HostTag implements Tag {
        private final Resource resource;

        HostTag(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String getTagID() {
            String rel = resource.getPath().substring(ROOT.length() + 1);
            int slash = rel.indexOf('/');
            return slash < 0 ? rel + ":" : rel.substring(0, slash) + ":" + rel.substring(slash + 1);
        }

        @Override
        public String getTitlePath() {
            return getTitlePath(null);
        }

        /** The titles from the namespace down to this tag, joined by " / ". */
        @Override
        public String getTitlePath(Locale locale) {
            List<String> titles = new ArrayList<>();
            for (Resource r = resource; r != null && r.getPath().startsWith(ROOT + "/"); r = r.getParent()) {
                titles.add(0, new HostTag(r).getLocalizedTitle(locale));
            }
            // The host's Tag writes the namespace title followed by " : " ("Ns : A / B"); this
            // stub joins every level with " / ".
            return String.join(" / ", titles);
        }

        /** jcr:title.<locale> (e.g. jcr:title.fr_fr, then jcr:title.fr), else jcr:title, else the name. */
        @Override
        public String getLocalizedTitle(Locale locale) {
            ValueMap props = resource.getValueMap();
            if (locale != null) {
                for (String key : new String[] {locale.toString().toLowerCase(Locale.ROOT), locale.getLanguage()}) {
                    String title = props.get("jcr:title." + key, String.class);
                    if (title != null) {
                        return title;
                    }
                }
            }
            // Falls back to jcr:title or the node name, where the host's Tag gives null when no
            // title exists for the locale.
            return props.get("jcr:title", resource.getName());
        }

        @Override
        public Iterator<Tag> listChildren() {
            return children(resource);
        }

        @Override
        public String getTitle() {
            return resource.getValueMap().get("jcr:title", resource.getName());
        }

        @Override
        public Iterator<Tag> listAllSubTags() {
            List<Tag> all = new ArrayList<>();
            children(resource).forEachRemaining(child -> {
                all.add(child);
                child.listAllSubTags().forEachRemaining(all::add);
            });
            return all.iterator();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> A adaptTo(Class<A> type) {
            return type == Resource.class ? (A) resource : resource.adaptTo(type);
        }
    }
}
