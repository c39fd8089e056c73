// The host stand-in's assets: an asset is a dam:Asset node whose jcr:content holds renditions/<name> (nt:file,
// "original" being the asset's own file) and metadata (dam:sha1: the original's SHA-1); revisions are JCR versions of the asset node.
// The asset manager and version manager come from a resolver, an asset from its resource (adapters in HostServices).
package host;

import com.adobe.granite.asset.api.AssetVersion;
import com.adobe.granite.asset.api.AssetVersionManager;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.AssetManager;
import com.day.cq.dam.api.Rendition;
import com.day.cq.dam.api.Revision;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceWrapper;

final class HostAssets {

    private HostAssets() {
    }

    /** The asset of a dam:Asset resource, else null. */
    static Asset asset(Resource resource) {
        Node node = resource.adaptTo(Node.class);
        try {
            return node != null && node.isNodeType("dam:Asset") ? new HostAsset(resource) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    static final class Manager implements AssetManager {
        private final ResourceResolver resolver;

        Manager(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Asset createAsset(String path, InputStream is, String mimeType, boolean doSave) {
            Session session = resolver.adaptTo(Session.class);
            try {
                Node asset = session.nodeExists(path) ? session.getNode(path)
                        : JcrUtils.getOrCreateByPath(path, "sling:Folder", "dam:Asset", session, false);
                Node content = JcrUtils.getOrAddNode(asset, "jcr:content", "dam:AssetContent");
                JcrUtils.getOrAddNode(content, "metadata", "nt:unstructured");
                if (is != null) {
                    putRendition(content, "original", is, mimeType);
                }
                if (doSave) {
                    session.save();
                }
                resolver.refresh();
                return asset(resolver.getResource(path));
            } catch (RepositoryException e) {
                throw new IllegalStateException("cannot create asset " + path + ": " + e.getMessage(), e);
            }
        }
    }

    static void putRendition(Node content, String name, InputStream is, String mimeType) throws RepositoryException {
        Node renditions = JcrUtils.getOrAddNode(content, "renditions", "nt:folder");
        Node file = JcrUtils.putFile(renditions, name, mimeType == null ? "application/octet-stream" : mimeType, is);
        if ("original".equals(name)) {
            try (InputStream data = JcrUtils.readFile(file)) {
                JcrUtils.getOrAddNode(content, "metadata", "nt:unstructured").setProperty("dam:sha1", DigestUtils.sha1Hex(data));
            } catch (java.io.IOException e) {
                throw new RepositoryException(e);
            }
        }
        content.setProperty("jcr:lastModified", Calendar.getInstance());
        content.setProperty("jcr:lastModifiedBy", content.getSession().getUserID());
    }

    /** The host's own steps of the asset update workflow (renditions, metadata), as far as they touch the asset. */
    static void update(com.adobe.granite.workflow.exec.WorkItem item, com.adobe.granite.workflow.WorkflowSession session,
            com.adobe.granite.workflow.metadata.MetaDataMap args) throws com.adobe.granite.workflow.WorkflowException {
        String content = item.getWorkflowData().getPayload().toString().replaceFirst("/$", "").replaceFirst("/jcr:content(/.*)?$", "") + "/jcr:content";
        try {
            Session jcr = session.adaptTo(Session.class);
            // Only jcr:lastModified on the payload's jcr:content is set, so no renditions are
            // generated and no metadata is extracted here, as the host's DAM update workflow would
            // do.
            if (jcr.nodeExists(content)) {
                jcr.getNode(content).setProperty("jcr:lastModified", Calendar.getInstance());
            }
        } catch (RepositoryException e) {
            throw new com.adobe.granite.workflow.WorkflowException(e);
        }
    }

    /** The versions of an asset, oldest first, with their labels. */
    static final class Versions implements AssetVersionManager {
        private final ResourceResolver resolver;

        Versions(ResourceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Iterator<? extends AssetVersion> listVersions(String assetPath) {
            List<AssetVersion> versions = new ArrayList<>();
            try {
                Session session = resolver.adaptTo(Session.class);
                if (session.nodeExists(assetPath) && session.getNode(assetPath).isNodeType("mix:versionable")) {
                    VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(assetPath);
                    for (VersionIterator it = history.getAllVersions(); it.hasNext();) {
                        Version v = it.nextVersion();
                        String name = v.getName();
                        String[] labels = history.getVersionLabels(v);
                        versions.add(new AssetVersion() {
                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public String[] getLabels() {
                                return labels;
                            }
                        });
                    }
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException("cannot list the versions of " + assetPath, e);
            }
            return versions.iterator();
        }
    }

    static final class HostAsset implements Asset, com.adobe.granite.asset.api.Asset {
        private final Resource resource;

        HostAsset(Resource resource) {
            this.resource = resource;
        }

        private Node node() {
            return resource.adaptTo(Node.class);
        }

        @Override
        public String getPath() {
            return resource.getPath();
        }

        @Override
        public String getMimeType() {
            Resource file = resource.getChild("jcr:content/renditions/original/jcr:content");
            return file == null ? null : file.getValueMap().get("jcr:mimeType", String.class);
        }

        @Override
        public Rendition getOriginal() {
            Resource original = resource.getChild("jcr:content/renditions/original");
            return original == null ? null : new HostRendition(original);
        }

        @Override
        public Rendition addRendition(String name, InputStream is, String mimeType) {
            try {
                Node content = JcrUtils.getOrAddNode(node(), "jcr:content", "dam:AssetContent");
                putRendition(content, name, is, mimeType);
                content.getSession().save();
                resource.getResourceResolver().refresh();
                return new HostRendition(resource.getResourceResolver().getResource(
                        getPath() + "/jcr:content/renditions/" + name));
            } catch (RepositoryException e) {
                throw new IllegalStateException("cannot add rendition " + name + " to " + getPath(), e);
            }
        }

        @Override
        public Revision createRevision(String label, String comment) throws Exception {
            Node node = node();
            Session session = node.getSession();
            if (!node.isNodeType("mix:versionable")) {
                node.addMixin("mix:versionable");
            }
            if (comment != null && !comment.isEmpty()) {
                JcrUtils.getOrAddNode(node, "jcr:content", "dam:AssetContent").setProperty("cq:versionComment", comment);
            }
            session.save();
            VersionManager vm = session.getWorkspace().getVersionManager();
            Version version = vm.checkpoint(getPath());
            String name = label == null || label.isEmpty() ? version.getName() : label;
            vm.getVersionHistory(getPath()).addVersionLabel(version.getName(), name, true);
            return new AssetRevision(version, name);
        }

        /** Made as the session's user: the host has no way to act as another. */
        @Override
        public Revision createRevision(String label, String comment, User user) throws Exception {
            return createRevision(label, comment);
        }

        /** Newest first. */
        @Override
        public Collection<Revision> getRevisions(Calendar cal) throws Exception {
            List<Revision> revisions = new ArrayList<>();
            Node node = node();
            if (!node.isNodeType("mix:versionable")) {
                return revisions;
            }
            VersionHistory history = node.getSession().getWorkspace().getVersionManager().getVersionHistory(getPath());
            for (VersionIterator it = history.getAllVersions(); it.hasNext();) {
                Version v = it.nextVersion();
                if (!v.getName().equals("jcr:rootVersion") && (cal == null || !v.getCreated().before(cal))) {
                    String[] labels = history.getVersionLabels(v);
                    revisions.add(0, new AssetRevision(v, labels.length > 0 ? labels[0] : ""));
                }
            }
            return revisions;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> A adaptTo(Class<A> type) {
            if (type == Resource.class) {
                return (A) resource;
            }
            return resource.adaptTo(type);
        }
    }

    static final class HostRendition extends ResourceWrapper implements Rendition {
        HostRendition(Resource resource) {
            super(resource);
        }

        @Override
        public InputStream getStream() {
            return adaptTo(InputStream.class);
        }
    }

    static final class AssetRevision implements Revision {
        private final Version version;
        private final String label;

        AssetRevision(Version version, String label) {
            this.version = version;
            this.label = label;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }
}
