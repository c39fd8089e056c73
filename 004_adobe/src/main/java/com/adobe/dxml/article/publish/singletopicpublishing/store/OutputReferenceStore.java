/*
 * Keeps, per topic, a JSON record of the outputs generated from it, grouped by single-topic output
 * type, in a BTree under /var/dxml/btree. Each public method opens its own service-user resolver.
 * It turns a topic path into a key by taking its UUID form and dropping the extension, then reads
 * that key's binary property into an OutputReferenceDao, which is empty when nothing is stored
 * yet. Writes change one output type's list in place, serialize the whole DAO back to JSON and
 * save the session; reads return the list or lists for the requested type.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.store;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.singletopicpublishing.services.SingleTopicOutputType;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dao.OutputElementDao;
import com.adobe.guides.dao.OutputReferenceDao;
import com.adobe.guides.dto.PublishConditionsDto;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.tika.io.IOUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = OutputReferenceStore.class)
public class OutputReferenceStore {
    
    private static final Logger logger = LoggerFactory.getLogger(OutputReferenceStore.class);
    
    /**
     * Source of every resolver used here; each is opened for the service user and closed at the
     * end of the call through try-with-resources.
     */
    @Reference
    private ClosableResourceFactory resourceFactory;
    
    /**
     * Serializes the DAO on the write paths; reading JSON back goes through
     * JsonUtils.getInstance() instead.
     */
    @Reference
    private JsonUtils jsonUtils;
    
    private static final String OUTPUT_REFERENCES = "output-references";
    
    private static final String FMDITA_SERVICEUSER = "fmdita-serviceuser";
    
    /**
     * Must match the nodes init builds: /var/dxml, then btree, then OUTPUT_REFERENCES.
     */
    public static final String BTREE_OUTPUT_REFERENCES = "/var/dxml/btree/output-references";
    
    
    
    /**
     * Creates the btree and output-references nodes when absent, so the BTREE_OUTPUT_REFERENCES
     * path exists before it is opened. /var/dxml itself must already exist, or getNode throws
     * PathNotFoundException. Nothing is saved here; the new nodes persist only with a later
     * session.save().
     */
    private void init(Session session) throws RepositoryException {
        Node varNode = session.getNode("/var/dxml");
        JcrUtils.getOrAddNode(varNode, "btree", "nt:unstructured");
        Node btreeNode = session.getNode("/var/dxml/btree");
        JcrUtils.getOrAddNode(btreeNode, OUTPUT_REFERENCES, "nt:unstructured");
    }
    
    /**
     * Stores or updates the output reference of a topic in the bTree.
     * 
     * @param topicPath
     * @param outputReference
     * @param outputType
     * @param publishConditionsDto
     * @param mappingName
     * @return the result of the retried commit: true if the topic output was stored, false otherwise.
     */
    public Optional<Object> storeOutputReferencesForTopic(final String topicPath, final String outputReference, final String outputType, final PublishConditionsDto publishConditionsDto, final String mappingName) {
        try(ClosableResolver loggedInResolver = resourceFactory.getResolver(FMDITA_SERVICEUSER)) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            // The whole read-modify-write, including init and the key lookup, is inside the
            // lambda, so any run of it rebuilds the DAO from what is stored at that moment.
            return new RetriableRepoOps(session).commitWithRetry(() -> {
                init(session);
                BTree bTree = BTree.getInstance(BTREE_OUTPUT_REFERENCES, session);
                String key = getUuid(topicPath, session);
                // Only the last extension goes, so a value such as a.b.dita becomes a.b; reads
                // must build the key the same way to find this entry.
                key = FilenameUtils.removeExtension(key);
                try {
                    OutputReferenceDao outputReferenceDao = getExistingOutputReferences(bTree, key);
                    SingleTopicOutputType singleTopicOutputType = SingleTopicOutputType.getValue(outputType);
                    // Changes or appends the entry in the list obtained from outputReferenceDao,
                    // so serializing that DAO next carries the change.
                    OutputReferenceStore.this.updateReferenceStoreForTopic(singleTopicOutputType, outputReferenceDao, outputReference,
                            publishConditionsDto, mappingName);
                    String updatedReferences = jsonUtils.getJson(outputReferenceDao);
                    ValueFactory valueFactory = session.getValueFactory();
                    // The JSON is stored as a UTF-8 binary property named by the key, which
                    // getExistingOutputReferences decodes with the same charset.
                    InputStream is = new ByteArrayInputStream(updatedReferences.getBytes(StandardCharsets.UTF_8));
                    Binary binary = valueFactory.createBinary(is);
                    Value val = valueFactory.createValue(binary);
                    bTree.addProperty(key, val);
                } catch (ApplicationException | IOException | IllegalArgumentException e) {
                    logger.warn("Failed to store output references for topic {}", topicPath, e);
                    return false;
                }
                session.save();
                return true;
            });
        } catch (LoginException e) {
            throw new GuidesException("Error in storing output references in bTree", e);
        }
    }
    
    
    private String getKeyFromTopicPath(final String topicPath, final Session session) {
        String key = getUuid(topicPath, session);
        key = FilenameUtils.removeExtension(key);
        return key;
    }
    
    private BTree getBtreeOutputReferencesFromSession(final Session session) throws RepositoryException {
        return BTree.getInstance(BTREE_OUTPUT_REFERENCES, session);
    }
    
    /**
     * Reads through a resolver separate from any the caller holds; a failed login, repository
     * error or bad JSON all become a GuidesException.
     */
    private OutputReferenceDao getExistingOutputReferencesAsOutputReferenceDao(final String topicPath) {
        try(ClosableResolver loggedInResolver = resourceFactory.getResolver(FMDITA_SERVICEUSER)) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            String key = getKeyFromTopicPath(topicPath, session);
            BTree btree = getBtreeOutputReferencesFromSession(session);
            return getExistingOutputReferences(btree, key);
        } catch (LoginException | RepositoryException | ApplicationException | IOException e) {
            throw new GuidesException("Error in deleting output reference from output reference store", e);
        }
    }
    
    /**
     * True when the list for outputType has an element whose reference path equals
     * outputReferencePath exactly. Each element's path is the receiver of equals, so a null path
     * there throws NullPointerException.
     */
    public boolean isOutputReferencePathFound(final String topicPath, final String outputReferencePath,final SingleTopicOutputType outputType) {
        OutputReferenceDao referenceDao = getExistingOutputReferencesAsOutputReferenceDao(topicPath);
        List<OutputElementDao> outputReferences = getOutputReferenceFromOutputType(outputType, referenceDao);
        return outputReferences.stream().anyMatch(obj -> obj.getReferencePath().equals(outputReferencePath));
    }
    
    
    /**
     * Removes outputReference from one output type's list and writes the rest back under the same
     * key. When the BTree has no node for the key, it throws GuidesException instead of creating
     * an entry.
     */
    public void deleteOutputReferencesForTopic(final String topicPath, final String outputReference,
            final SingleTopicOutputType outputType) {
        try (ClosableResolver loggedInResolver = resourceFactory.getResolver(FMDITA_SERVICEUSER)) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            String key = getKeyFromTopicPath(topicPath, session);
            BTree btree = getBtreeOutputReferencesFromSession(session);
            Node bTreeNode = btree.getBTreeNodeForKey(key);
            if (bTreeNode == null) {
                throw new GuidesException("Btree not found");
            }
            // The DAO is read through a second service-user resolver, while the write below goes
            // through this method's own session and node.
            OutputReferenceDao outputReferenceDao = this.getExistingOutputReferencesAsOutputReferenceDao(topicPath);
            this.deleteReferenceAndUpdateReferenceStoreForTopic(outputType, outputReferenceDao, outputReference);
            String updatedReferences = jsonUtils.getJson(outputReferenceDao);
            // The whole DAO is written back, so the lists of the other output types are stored as
            // they were read.
            NodeUtils.setBinaryProperty(bTreeNode, key, updatedReferences, session);
            if (session != null) {
                session.save();
            }
        } catch (LoginException | RepositoryException e) {
            throw new GuidesException("Error in deleting output reference from output reference store", e);
        }
    }
    
    /**
     * Drops every element whose reference path equals outputReference, duplicates included; no
     * match leaves the list's contents as they were.
     */
    private void deleteReferenceAndUpdateReferenceStoreForTopic(final SingleTopicOutputType outputType,
            final OutputReferenceDao referenceDao, final String outputReference) {
        
        List<OutputElementDao> outputReferences = getOutputReferenceFromOutputType(outputType, referenceDao);
        
        List<OutputElementDao> modifiedOutputReferences = outputReferences.stream()
                .filter(outputElement -> !outputElement.getReferencePath().equals(outputReference))
                .collect(Collectors.toList());
        
        // The list is cleared and refilled rather than replaced, so the change reaches
        // referenceDao through the list it handed out; a new list would never be serialized.
        outputReferences.clear();
        outputReferences.addAll(modifiedOutputReferences);
    }
    
    /**
     * Updates the first element whose path equals outputReference, or appends a new one; either
     * way the element gets the same epoch-millisecond time, mapping name and publish conditions.
     * StringUtils.equals treats two nulls as equal, so a null outputReference matches an element
     * with a null path.
     */
    private void updateReferenceStoreForTopic(final SingleTopicOutputType outputType, final OutputReferenceDao referenceDao,
            final String outputReference, final PublishConditionsDto publishConditionsDto, final String mappingName) {
        
        Long epochTime = Instant.now().toEpochMilli();
        boolean outputReferenceExists = false;
        
        List<OutputElementDao> outputReferences = getOutputReferenceFromOutputType(outputType, referenceDao);
        
        for (OutputElementDao element : outputReferences) {
            if (StringUtils.equals(element.getReferencePath(), outputReference)) {
                element.setFolderProfileMappingName(mappingName);
                element.setGuidesTopicPublishConditions(publishConditionsDto);
                element.setPublishTime(epochTime);
                outputReferenceExists = true;
                // Stops at the first match, so a later duplicate with the same path keeps its old
                // values.
                break;
            }
        }
        if (!outputReferenceExists) {
            OutputElementDao newElement = new OutputElementDao()
                                              .setReferencePath(outputReference)
                                              .setPublishTime(epochTime)
                                              .setGuidesTopicPublishConditions(publishConditionsDto)
                                              .setFolderProfileMappingName(mappingName);
            outputReferences.add(newElement);
        }
    }
    
    /**
     * Returns the stored output references of a topic, for all output types when outputType is blank.
     * 
     * @param key
     * @param outputType
     * @return the matching output references
     */
    public List<OutputElementDao> getAllGeneratedOutputReferencesForTopic(final String key, String outputType) {
        try(ClosableResolver loggedInResolver = resourceFactory.getResolver(FMDITA_SERVICEUSER)) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            // init may create nodes even on this read path, but the session is never saved here.
            init(session);
            BTree bTree = BTree.getInstance(BTREE_OUTPUT_REFERENCES, session);
            String fileKey = FilenameUtils.removeExtension(key);
            OutputReferenceDao outputReferenceDao = getExistingOutputReferences(bTree, fileKey);
            // A blank outputType gathers the lists of every SingleTopicOutputType constant into
            // one new list.
            if (StringUtils.isBlank(outputType)) {
                List<OutputElementDao> result = new ArrayList<>();
                for (SingleTopicOutputType type : SingleTopicOutputType.values()) {
                    result.addAll(getOutputReferenceFromOutputType(type, outputReferenceDao));
                }
                return result;
            }
            SingleTopicOutputType singleTopicOutputType = SingleTopicOutputType.getValue(outputType);
            return getOutputReferenceFromOutputType(singleTopicOutputType, outputReferenceDao);
        } catch (RepositoryException | ApplicationException | LoginException | IOException | IllegalArgumentException e) {
            throw new GuidesException("Error in fetching output reference from output reference store", e);
        }
    }
    
    /**
     * Uses session only to turn topicPath into its UUID key; the list is read through a resolver
     * of its own. Returns an element whose path equals referencePath, or null when none does. A
     * null outputType becomes the string "null", which is not blank. referencePath must be
     * non-null, since equals is called on it.
     */
    public OutputElementDao getOutputReferenceForTopic(final String topicPath, final SingleTopicOutputType outputType, final String referencePath, final Session session) {
        String key = getUuid(topicPath, session);
        List<OutputElementDao> allOutputReferences = getAllGeneratedOutputReferencesForTopic(key, String.valueOf(outputType));
        return allOutputReferences.stream().filter(outputRef -> referencePath.equals(outputRef.getReferencePath())).findAny().orElse(null);
    }
    
    /**
     * For CF, XF and AEMSITE, returns the DAO getter's list as is, so callers that change the
     * returned list work on what the getter handed out.
     */
    private List<OutputElementDao> getOutputReferenceFromOutputType(final SingleTopicOutputType outputType,
            final OutputReferenceDao referenceDao) {
        
        List<OutputElementDao> outputReferences; 
        
        switch (outputType) {
            case CF:
                 outputReferences = referenceDao.getCfOutputElementDao();
                 break;
                 
            case XF:
                 outputReferences = referenceDao.getXfOutputElementDao();
                 break;
                 
            case AEMSITE:
                 outputReferences = referenceDao.getAemsiteOutputElementDao();
                 break;
                 
            default:
                 outputReferences = referenceDao.getXfOutputElementDao();
                 outputReferences.addAll(referenceDao.getCfOutputElementDao());
                 outputReferences.addAll(referenceDao.getAemsiteOutputElementDao());
        }
        
        return outputReferences;
    }
    
    /**
     * Reads the key's binary property as UTF-8 JSON into an OutputReferenceDao. A missing property
     * or an empty string yields a new empty DAO, so callers can add entries without special
     * handling for a first publish.
     */
    private OutputReferenceDao getExistingOutputReferences(BTree bTree, String key)
            throws ApplicationException, RepositoryException, IOException {
        try {
            // The project's BTree answers null for a key it doesn't hold
            Property property = bTree.getProperty(key);
            if (property == null) {
                // Turned into PathNotFoundException so the missing-key case joins the catch below,
                // which logs at info level and falls through to the empty DAO.
                throw new PathNotFoundException(key);
            }
            InputStream ipStream = property.getBinary().getStream();
            String references = new String(IOUtils.toByteArray(ipStream), StandardCharsets.UTF_8);
            
            if (StringUtils.isEmpty(references)) {
                return new OutputReferenceDao();
            }
            return JsonUtils.getInstance().getObjectFromJsonString( references,
                    OutputReferenceDao.class);
            
        } catch (PathNotFoundException e) {
            logger.info("No Output references found for topic: {}", key);
        }
        return new OutputReferenceDao();
    }
    
    /**
     * Package-private rather than private so that tests in the same package can override the UUID
     * lookup.
     */
    @VisibleForTesting
    String getUuid(final String topic, final Session session) {
        return UuidUtils.getUUIDWithExtension(topic, session);
    }
}
