/*
 * Moves the data of the /var/dxml/btree/cf-references tree into the output-references BTree as a
 * one-off job run through RunnableSynchronizedOTS. processScript takes a static lock and runs the
 * migration. The migration walks the old tree depth first and reads each property as a JSON set of
 * referenced paths. Every path that still exists becomes an OutputElementDao stamped with its
 * last-modified time, and these are merged into the OutputReferenceDao JSON stored under the
 * topic's key. The old tree is removed and the session saved only once every node is done.
 */
package com.adobe.guides.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.executor.ExecutorJobType;
import com.adobe.dxml.common.executor.RunnableSynchronizedOTS;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.dao.OutputElementDao;
import com.adobe.guides.dao.OutputReferenceDao;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.tika.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for migrating the old cf-reference
 * btree to new output reference btree.
 *
 *
 */
public class CfReferencesBtreeMigration extends RunnableSynchronizedOTS {

    private final Logger logger = LoggerFactory.getLogger(CfReferencesBtreeMigration.class);

    /**
     * Static, so the lock is shared by every instance in the JVM, not just this one.
     */
    private static final Object MUTEX = new Object();

    private JsonUtils jsonUtils;

    /**
     * Fills fields inherited from RunnableSynchronizedOTS; the one JsonUtils instance is reused
     * for every parse and write.
     */
    public CfReferencesBtreeMigration(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
        this.executorJobType = ExecutorJobType.CF_REFERENCE_STORE_BTREE_MIGRATION;
        this.maxAllowedInstances = 1;
        jsonUtils = JsonUtils.getInstance();
    }

    @Override
    protected boolean processScript(Session session) {
        synchronized (MUTEX) {
            return migrateOldCfStoreBtreeToNewOutputStoreBtree(session);
        }
    }

    boolean migrateOldCfStoreBtreeToNewOutputStoreBtree(Session session) {

        logger.info("Starting migration of cf-references to output-references btree");
        try {
            // No old tree counts as success, the same result as a finished migration.
            if(!session.nodeExists("/var/dxml/btree/cf-references")) {
                logger.info("No cf-references btree found skipping migration");
                return true;
            }
            Node varDxmlBtree = session.getNode("/var/dxml/btree");
            // The node must exist before getNewOutputRefBtree runs, since its getNode call would
            // otherwise throw.
            if (!varDxmlBtree.hasNode("output-references")) {
                varDxmlBtree.addNode("output-references", "nt:unstructured");
                sessionSaveWithRetries(session);
            }
            Node cfReferencesNode = getOldCfRefNode(session);
            BTree outputReferencesBtree = getNewOutputRefBtree(session);
            migrateCfReferences(cfReferencesNode, outputReferencesBtree, session);
            // The old tree is removed only after every node was migrated. If anything above
            // throws, the tree stays in place and a later run starts from it again.
            session.removeItem("/var/dxml/btree/cf-references");
            sessionSaveWithRetries(session);
            logger.info("Completed migrating cf references");
            return true;
        } catch (RepositoryException e) {
            logger.error("Repository exception for a node", e);
        } catch (InterruptedException e) {
            logger.error("Thread interrupted while migrating the cf output references", e);
            Thread.currentThread().interrupt();
        } catch (ApplicationException e) {
            logger.error("Exception while reading Btree property", e);
        } catch (Exception e) {
            logger.error("Exception occurred while migrating cf references", e);
        }
        // Any failure returns false after logging, and changes not yet saved are left in the
        // session.
        return false;
    }

    private Node getOldCfRefNode(Session session) throws RepositoryException {
        return session.getNode("/var/dxml/btree/cf-references");
    }

    /**
     * Children are migrated before the node's own properties, so the whole tree is covered at any
     * depth. Each property name is a topic key, and its value is the JSON list of references.
     */
    private void migrateCfReferences(Node rootNode, BTree outputReferencesBtree, Session session) throws ApplicationException, RepositoryException {
        NodeIterator children = rootNode.getNodes();

        while (children.hasNext()) {
            migrateCfReferences(children.nextNode(), outputReferencesBtree, session);
        }

        ArrayList<Property> existingCfReferences = BTree.getProperties(rootNode);
        for (Property cfReferences : existingCfReferences) {
            Set<String> cfReferencesOfTopic = getExistingCfReferences(cfReferences);
            List<OutputElementDao> outputReferences = getPublishTimeForExistingCfReferences(cfReferencesOfTopic, session);
            // A topic whose references all failed to resolve writes nothing.
            if (!outputReferences.isEmpty()) {
                writeToOutputReferenceBtree(cfReferences.getName(), outputReferences, outputReferencesBtree, session);
            }
        }
    }

    private List<OutputElementDao> getPublishTimeForExistingCfReferences(Set<String> cfReferencesOfTopic, Session session) {
        List<OutputElementDao> outputReferences = new ArrayList<>();
        for (String cfReference : cfReferencesOfTopic) {
            try {
                // References whose node is gone are skipped quietly. A missing jcr:content or
                // jcr:lastModified throws and drops only that one reference.
                if (session.nodeExists(cfReference)) {
                    Node cfReferenceNode = session.getNode(cfReference);
                    Node contentNode = cfReferenceNode.getNode("jcr:content");
                    Calendar lastPublishDate = contentNode.getProperty("jcr:lastModified").getDate();
                    OutputElementDao outputElementDao = new OutputElementDao();
                    // The publish time is the last-modified time in epoch milliseconds.
                    outputElementDao.setPublishTime(lastPublishDate.getTimeInMillis());
                    outputElementDao.setReferencePath(cfReference);
                    outputReferences.add(outputElementDao);
                }

            } catch (RepositoryException e) {
                logger.error("Cf Reference node not found at path: {}",  cfReference);
            }

        }

        return outputReferences;
    }

    private Set<String> getExistingCfReferences(Property cfReferences) {
        try {
            // A parse or read failure gives an empty set, so that topic is skipped rather than
            // stopping the migration.
            return jsonUtils.getObjectFromJsonString(cfReferences.getString(), Set.class);
        } catch (JsonProcessingException e) {
            logger.error("Error in getting cf references as object from property of topic");
        } catch (RepositoryException e) {
            logger.error("Error in getting string property from node");
        }
        return new HashSet<>();
    }

    private void writeToOutputReferenceBtree(String key, List<OutputElementDao> newOutputReferences,
                                             BTree outputReferencesBtree, Session session) throws ApplicationException, RepositoryException {

        // In UUID mode the key is a uuid that must resolve to a path; otherwise the key is decoded
        // into a path that must exist. Keys failing this check are skipped with a warning.
        if(Environment.isUUID() && getPathFromUuid(key, session) == null) {
            logger.warn("File not found with uuid {}", key);
            return;
        }
        if(!Environment.isUUID()) {
            String topicPath = getDecodedTopicPath(key);
            if(!session.nodeExists(topicPath)) {
                logger.warn("File not found with path {}", topicPath);
                return;
            }
        }
        // The extension is stripped only after the check, so the check uses the full key; for
        // example "topic.dita" is stored as "topic".
        key = FilenameUtils.removeExtension(key);
        OutputReferenceDao outputReferenceDao = getExistingOutputReferences(outputReferencesBtree, key);
        // New entries are added to those already stored under the key.
        outputReferenceDao.getCfOutputElementDao().addAll(newOutputReferences);
        String updatedReferences = jsonUtils.getJson(outputReferenceDao);
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(updatedReferences.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        Value value = factory.createValue(binary);
        // The merged object is stored as UTF-8 JSON in a binary value, the form
        // getExistingOutputReferences reads back.
        outputReferencesBtree.addProperty(key, value);
    }

    @VisibleForTesting
    String getDecodedTopicPath(String key) {
        return PathUtils.decodeUrlCharsForFileName(key);
    }

    @VisibleForTesting
    String getPathFromUuid(String key, Session session) throws RepositoryException {
        return UuidUtils.getPathFromUUID(key, session);
    }

    private OutputReferenceDao getExistingOutputReferences(BTree bTree, String key) throws ApplicationException, RepositoryException {

        try {
            // The project's BTree answers null for a key it doesn't hold
            Property property = bTree.getProperty(key);
            // Turning null into PathNotFoundException sends an absent key down the same path as a
            // missing node, which yields an empty OutputReferenceDao.
            if (property == null) {
                throw new PathNotFoundException(key);
            }
            InputStream is = property.getBinary().getStream();
            String references = new String(IOUtils.toByteArray(is), StandardCharsets.UTF_8);
            // Empty stored content also starts from an empty object.
            if (StringUtils.isEmpty(references)) {
                return new OutputReferenceDao();
            }
            return JsonUtils.getInstance().getObjectFromJsonString(references, OutputReferenceDao.class);
        } catch (PathNotFoundException e) {
            logger.info("No Output references found for topic: {}", key);
            return new OutputReferenceDao();
        } catch (IOException e) {
            // A read failure likewise yields an empty object, so the merge starts with no existing
            // entries.
            logger.error("Exception while opening config file for topic: {}", key);
            return new OutputReferenceDao();
        }
    }

    private BTree getNewOutputRefBtree(Session session) throws RepositoryException {
        return new BTree(session.getNode("/var/dxml/btree/output-references"));
    }
}
