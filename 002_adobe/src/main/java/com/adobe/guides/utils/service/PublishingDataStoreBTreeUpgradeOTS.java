/*
 * Copies each child of the linear "uuids" node under the publishing data store into a BTree rooted
 * at the sibling "uuids_v2" node. Each entry stores up to three latestContext properties as JSON,
 * keyed by the child's escaped name. processScript runs the migration under a static mutex, and
 * the constructor allows at most one instance. The source node is removed only when every child
 * copied without error; otherwise it stays and the run returns false. Saves are batched to bound
 * pending changes.
 */
package com.adobe.guides.utils.service;

import com.adobe.dxml.common.executor.ExecutorJobType;
import com.adobe.dxml.common.executor.RunnableSynchronizedOTS;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.postprocess.BTree;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingDataStoreBTreeUpgradeOTS extends RunnableSynchronizedOTS {

    private final Logger logger = LoggerFactory.getLogger(PublishingDataStoreBTreeUpgradeOTS.class);
    /**
     * Static, so all instances in the JVM share one lock.
     */
    private static final Object MUTEX = new Object();
    private static final int COMMIT_BATCH_SIZE = 50;
    private static final int LOGGING_BATCH_SIZE = 1000;
    /**
     * Sets the inherited fields that tell the executor the job type and the single allowed
     * instance.
     */
    public PublishingDataStoreBTreeUpgradeOTS(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
        this.executorJobType = ExecutorJobType.PUBLISHING_DATA_STORE_BTREE_MIGRATION;
        this.maxAllowedInstances = 1;
    }

    @SuppressWarnings({"deprecation", "squid:S1192"})
    boolean migrateDataStoreToBtree(Session session) {
        try {
            if (!session.nodeExists("/var/dxml/metadata/datastore")) {
                logger.info("Data store does not exist. Skipping migration.");
                return false;
            }

            logger.info("Migrating data store to btree structure.");
            Node dataStoreNode = session.getNode("/var/dxml/metadata/datastore");
            // The target node must exist and be saved before the BTree wraps it.
            if (!dataStoreNode.hasNode("uuids_v2")) {
                dataStoreNode.addNode("uuids_v2", "nt:unstructured");
                sessionSaveWithRetries(session);
            }
            // A store without "uuids" has nothing to migrate and still counts as success.
            if (dataStoreNode.hasNode("uuids")) {
                migrateScopePeerUuidToBtree(session, dataStoreNode.getNode("uuids"), new BTree(dataStoreNode.getNode("uuids_v2")));
            }
            return true;
        } catch (InterruptedException ex) {
            logger.error("Error while migrating publishing data-store to btree", ex);
            // Restores the interrupt flag that the catch cleared, for the running thread's owner.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            logger.error("Error while migrating publishing data-store to btree", ex);
        }
        return false;
    }

    private void migrateScopePeerUuidToBtree(Session session, Node linearNode, BTree btree) throws RepositoryException, InterruptedException {
        NodeIterator ni = linearNode.getNodes();
        logger.debug("Fetched nodes iterator from linear node.");
        ValueFactory factory = session.getValueFactory();
        int count = 0;
        // Set by any failed child; this flag alone blocks removal of the source node.
        boolean failed = false;
        while (ni.hasNext()) {
            Node child = null;
            try {
                // If nextNode itself throws, child stays null and the log shows "null" as the
                // path.
                child = ni.nextNode();
                // Only properties that are present go into the map, so a child with none is stored
                // as "{}".
                Map<String, String> contextInfo = new HashMap<>();
                if (child.hasProperty("latestContextPath")) {
                    contextInfo.put("latestContextPath", child.getProperty("latestContextPath").getString());
                }
                if (child.hasProperty("latestContextSiteTitle")) {
                    contextInfo.put("latestContextSiteTitle", child.getProperty("latestContextSiteTitle").getString());
                }
                if (child.hasProperty("latestContextName")) {
                    contextInfo.put("latestContextName", child.getProperty("latestContextName").getString());
                }
                // Escaping illegal JCR characters gives each key a valid name for the BTree.
                btree.addProperty(fixKey(child.getName()), factory.createValue(PublishUtils.gson.toJson(contextInfo)));
                count++;
            } catch (Exception ex) {
                failed = true;
                String childPath = child == null ? "null" : child.getPath();
                logger.error("Error while migrating scope peer uuid to btree for child: {}", childPath, ex);
            }

            // count grows only on success, so a failure leaves it on a multiple of 50 and triggers
            // another save; for example, a first child that fails saves at count 0.
            if (count % COMMIT_BATCH_SIZE == 0) {
                sessionSaveWithRetries(session);
            }
            if (count % LOGGING_BATCH_SIZE == 0) {
                logger.debug("Migrated {} scope peer uuids to btree structure.", count);
            }
        }
        // Saves the remainder of the last batch; with 120 children, saves happen at 50 and 100,
        // and this call saves the last 20.
        sessionSaveWithRetries(session);
        logger.info("Migrated {} scope peer uuids to btree structure.", count);
        if (failed) {
            // migrateDataStoreToBtree catches this and returns false, leaving "uuids" in place for
            // a later run.
            throw new RepositoryException("Some scope peer uuids could not be migrated; keeping source node.");
        }
        logger.info("Removing scope peer uuids from data store.");
        // Runs only after all copied entries were saved, so no data is lost if this step fails.
        linearNode.remove();
        sessionSaveWithRetries(session);
        logger.info("Removed scope peer uuids from data store.");
    }

    private String fixKey(String key) {
        return Text.escapeIllegalJcrChars(key);
    }

    @Override
    protected boolean processScript(Session session) {
        // Serializes runs across instances, so two migrations never walk the same nodes at once.
        synchronized (MUTEX) {
            return migrateDataStoreToBtree(session);
        }
    }
}
