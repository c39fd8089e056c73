/*
 * Keeps publish results in the repository under /var/dxml/metadata/datastore, so that a topic's
 * generated site path and title can be looked up later. activate creates the root with maps,
 * uuids_v2 and contexts children and caches their absolute paths in data; every other method reads
 * those cached paths, so activation must have run first. commitData saves the publish time, then
 * makes a child of maps named by the source's UUID, and createItems writes one topic node per
 * mapper entry plus a JSON record in the uuids BTree. The resolve methods read either the
 * map-scoped property for one context or the BTree record, which does not depend on the map.
 * Commits and activation each open their own service-user session through ClosableState; the
 * resolve methods use the session the caller passes in.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.output.GenerationDataStore;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implementation of {@link GenerationDataStore} that works with a document node
 */
@Component
@Service
@Properties(value = { @Property(name = "service.description", value = "Dita CCMS Output Generation data-store controller"),
        @Property(name = "service.vendor", value = "Adobe") })
public class GenerationDataStoreImpl implements GenerationDataStore {

    protected final Logger log = LoggerFactory.getLogger(GenerationDataStoreImpl.class);

    // Child node names under the store root; the uuids child name is written inline in
    // ensureDataNode.
    public static final String MAPS_PARENT_NODE = "maps";
    public static final String CONTEXTS_PARENT_NODE = "contexts";

    // Each ClosableState opens its session from this repository; it can also be set through
    // bindRepository and unbindRepository.
    @Reference
    private SlingRepository repository;

    /*
     * the data, cached during startup
     */
    Data data;

    // A failure here is only logged, so data can stay null or hold null paths that later calls
    // will read.
    @Activate
    protected void activate(ComponentContext context) {
        try {
            // The service-user session lives only for this block; try-with-resources closes it.
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                Session session = loggedInState.getSession();
                log.info("Initializing generation data-store");
                this.data = ensureDataNode(session);
                // Saves the nodes made by createChildNode; createPath has already saved the root
                // itself.
                session.save();
            }
        } catch (Exception e) {
            log.error("Error: Failed to initialize data-store :: ", e);
        }
    }

    // Returns true only if every step passes; any exception is logged and gives false, so callers
    // see no error detail. The method lock on this instance serializes commits, and the inner
    // synchronized block takes the same lock again.
    @Override
    public synchronized boolean commitData(String source, GenerationMapper mapper) {
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {

            Session session = loggedInState.getSession();
            log.info("Committing generated site data in data-store for '{}'.", source);

            // persist the last published time with retry
            addPublishTimeWithRetry(session);

            Node mapsNode = session.getNode(data.mapsNodePath);

            // The map node is named by the UUID of the source, not by its path.
            String mapID = UuidUtils.getUUID(source, session);
            Node mapNode = null;

            synchronized (this) {
                mapNode = NodeUtils.createChildNode(mapsNode, mapID);
            }
            Node uuidsNode = session.getNode(data.uuidsNodePath);

            // createItems saves the session once it has written every entry.
            createItems(mapNode, uuidsNode, session, mapper);

            return true;
        } catch (Exception e) {
            log.error("Error: Failed to commit data in output generation data-store :: ", e);
            return false;
        }
    }

    /*
     * Helper method to add last published time in current session with retry
     */
    private void addPublishTimeWithRetry(Session session) {

        // The lambda saves on its own, so the publish time is stored even if writing the items
        // fails later.
        new RetriableRepoOps(session).commitWithRetry(() -> {

            Node node = session.getNode(data.rootNodePath);
            // Epoch milliseconds, stored as a long property on the store root.
            node.setProperty("guides-last-published-time", System.currentTimeMillis());
            session.save();

            log.info("Last published time saved successfully to {}", data.rootNodePath);
            return true;
        });

    }

    // Reads the property named contextID on maps/<mapID>/<topicUUID>, with "" as the default. For
    // example, mapID m1, topic t1 and context p1 read the p1 property of maps/m1/t1.
    public String resolvePath(Session session, String topicUUID, String mapID, String contextID) throws RepositoryException {
        Node mapsNode = session.getNode(data.mapsNodePath);
        Node mapTopicNode = getNode(mapsNode, mapID, topicUUID);
        return NodeUtils.getStringProperty(mapTopicNode, contextID, "");
    }

    // Looks the topic up in the uuids BTree whatever map it was published in. Returns "" when the
    // key is absent or a repository error occurs.
    public String resolvePath(Session session, String topicUUID) throws RepositoryException {
        Node uuidsNode = session.getNode(data.uuidsNodePath);
        BTree uuidBtree = new BTree(uuidsNode);
        // Escaped the same way as in ensureNode, so the lookup matches the property name that was
        // stored.
        String key = fixKey(topicUUID);
        try {
            Node btreeNode = uuidBtree.getBTreeNodeForKey(key);
            // A topic that was never committed has no property in the BTree node for its key.
            if (!btreeNode.hasProperty(key)) {
                return "";
            }

            // Parses the JSON map that ensureNode wrote, which has the keys latestContextPath,
            // latestContextName and latestContextSiteTitle.
            Map<String, String> contextMap = PublishUtils.gson.fromJson(btreeNode.getProperty(key).getString(),
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            return contextMap.getOrDefault("latestContextPath", "");

        } catch (RepositoryException e) {
            log.error("Error: Failed to resolve path for topic UUID '{}' :: ", topicUUID, e);
            return "";
        }
    }

    // Same lookup as resolvePath(session, topicUUID), but it returns the stored site title.
    public String resolveTitle(Session session, String topicUUID) throws RepositoryException {
        Node uuidsNode = session.getNode(data.uuidsNodePath);
        BTree uuidBtree = new BTree(uuidsNode);
        String key = fixKey(topicUUID);
        try {
            Node btreeNode = uuidBtree.getBTreeNodeForKey(key);
            if (!btreeNode.hasProperty(key)) {
                return "";
            }

            Map<String, String> contextMap = PublishUtils.gson.fromJson(btreeNode.getProperty(key).getString(),
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            return contextMap.getOrDefault("latestContextSiteTitle", "");

        } catch (RepositoryException e) {
            log.error("Error: Failed to resolve title for topic UUID '{}' :: ", topicUUID, e);
            return "";
        }
    }

    // Unlike the BTree lookups, repository errors here reach the caller, including when the stored
    // path has no jcr:content or jcr:title.
    public String resolveTitle(Session session, String topicUUID, String mapID, String contextID) throws RepositoryException {

        Node mapsNode = session.getNode(data.mapsNodePath);
        Node mapTopicNode = getNode(mapsNode, mapID, topicUUID);
        String outputNode = NodeUtils.getStringProperty(mapTopicNode, contextID, "");

        // outputNode is the site path that ensureNode stored for this context.
        Node node = session.getNode(outputNode);

        Node fileNode = node.getNode("jcr:content");
        return fileNode.getProperty("jcr:title").getString();
    }

    // Each mapper.fetch() call returns a new stream, so the log line counts the entries again.
    @SuppressWarnings("unchecked")
    private void createItems(Node parentMapNode, Node uuidsNode, Session session, GenerationMapper mapper) throws RepositoryException {

        // Each entry key becomes a topic node name and BTree key, and its value supplies the site
        // path and title.
        mapper.fetch().forEach(entry -> ensureNode(parentMapNode, uuidsNode, entry.getKey(), mapper.getContextID(),
                entry.getValue().getSitePath(), entry.getValue().getSiteTitle())); // ensure ditaNode with preset's
                                                                                   // properies

        log.info("Updated data store for preset:: '{}' with {} items", mapper.getContextID(), mapper.fetch().count());
        // A single save commits all topic nodes and BTree properties together.
        session.save();
    }

    // Here data is the site path string, not the field. Errors are logged per entry, so one bad
    // entry does not stop the rest. For example, child t1, context p1, path /content/s/a.html and
    // title A set p1=/content/s/a.html on the t1 node and store
    // {"latestContextPath":"/content/s/a.html","latestContextName":"p1","latestContextSiteTitle":"A"}
    // under key t1.
    void ensureNode(Node parentMapNode, Node uuidsNode, String child, String context, String data, String siteTitle) {
        String parentPath = null;
        try {
            parentPath = parentMapNode.getPath();

            Node mapTopicNode = NodeUtils.createChildNode(parentMapNode, child);
            NodeUtils.setPropertySafe(mapTopicNode, context, data);

            // var/dxml/metadata/datastore/uuids_v2
            Map<String, String> contextInfo = new HashMap<>();
            contextInfo.put("latestContextPath", data);
            contextInfo.put("latestContextName", context);
            contextInfo.put("latestContextSiteTitle", siteTitle);

            BTree uuidBtree = new BTree(uuidsNode);
            ValueFactory factory = uuidsNode.getSession().getValueFactory();
            // Stores the JSON under the escaped key, since that key becomes a JCR property name.
            uuidBtree.addProperty(fixKey(child), factory.createValue(PublishUtils.gson.toJson(contextInfo)));

        } catch (RepositoryException e) {
            log.error("Error: Failed in creating/fetching child node {} for {} :: ", parentPath, child, e);
        }
    }

    /*
     * Helper method to create root node and cache the default paths
     */
    synchronized Data ensureDataNode(Session session) {
        // Always returns a Data object; if an exception occurs, the paths set before it remain and
        // the rest stay null.
        Data data = new Data();
        try {
            // Intermediate folders are created as sling:OrderedFolder and the last node as
            // nt:unstructured; the true argument saves them right away.
            Node root = JcrUtil.createPath("/var/dxml/metadata/datastore", "sling:OrderedFolder", "nt:unstructured", session, true);

            data.rootNodePath = root.getPath();
            data.mapsNodePath = NodeUtils.createChildNode(root, MAPS_PARENT_NODE).getPath();
            data.uuidsNodePath = NodeUtils.createChildNode(root, "uuids_v2").getPath();
            data.presetsNodePath = NodeUtils.createChildNode(root, CONTEXTS_PARENT_NODE).getPath();

        } catch (Exception ex) {
            log.error("Error: Failed in creating/fetching root node for output generation data-store :: ", ex);
        }
        return data;
    }

    /*
     * Helper method to get node for given relative path; it logs instead of raising exception
     */
    private Node getNode(Node parent, String... children) {
        // For example, children m1 and t1 give the path m1/t1; a missing node gives null and a
        // debug log entry.
        String relPath = String.join("/", Arrays.asList(children));
        try {
            return parent.getNode(relPath);
        } catch (RepositoryException e) {
            log.debug("Error fetching node for {}", relPath);
            return null;
        }
    }

    /*
     * Internal data for this service
     */
    static class Data {

        /**
         * Absolute repository paths, filled in by ensureDataNode.
         */
        public String rootNodePath;
        public String mapsNodePath;
        public String uuidsNodePath;
        public String presetsNodePath;
    }

    // Escapes characters that are not legal in JCR names, so that UUIDs can serve as property
    // names; reads and writes both use it.
    private String fixKey(String key) {
        return Text.escapeIllegalJcrChars(key);
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // The field is cleared only if it is the same instance, so a late unbind of an old reference
    // leaves a newer binding in place.
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
