/*
 * Creates content fragment nodes in the JCR repository, reads them back, and lists the models a
 * destination folder may use. createContentFragment checks that the destination folder and the
 * topic exist. It then finds the model under the folder's cq:conf configuration and either builds
 * a new fragment tree through createCfNodes or reuses the existing fragment. After that it writes
 * the request content onto the master variation, saves the session and records a topic-to-fragment
 * reference. getCfModel and getAllModels share one lookup chain: folder, its jcr:content, the
 * cq:conf value, then the models root beneath it.
 */
package com.adobe.aem.guides.article.publish.cf.services;

import com.adobe.aem.guides.article.publish.cf.dao.CfCreationDao;
import com.adobe.aem.guides.article.publish.cf.dto.CfDetailsDto;
import com.adobe.aem.guides.article.publish.cf.dto.CfModelDto;
import com.adobe.aem.guides.article.publish.cf.dto.CfRequestDto;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.cf.dto.CfReferencesResponseDto;
import com.adobe.dxml.article.publish.cf.services.CfReferencesService;
import com.adobe.dxml.article.publish.singletopicpublishing.store.OutputReferenceStore;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.guides.core.exception.ResourceExistsException;
import com.adobe.guides.core.exception.ResourceMissingException;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = CfService.class)
public class CfService {
    private static final Logger logger = LoggerFactory.getLogger(CfService.class);

    /**
     * Models root appended to the cq:conf value; for cq:conf "/conf/site" the root is
     * "/conf/site/settings/dam/cfm/models".
     */
    private static final String CF_MODEL_PATH = "/settings/dam/cfm/models";
    private static final String DATA = "data";
    /**
     * Path from the destination folder's fragment child to its master variation, e.g.
     * "<name>/jcr:content/data/master"; it is prefixed with the sanitised node name before use.
     */
    private static final String PATH_TO_MASTER = "/jcr:content/" + DATA + "/" + "master";
    private static final String PATH_TO_DATA = "/jcr:content/" + DATA;
    /**
     * Path inside one model node where its dialog field definitions live; getCfModel iterates the
     * direct children found here.
     */
    private static final String CF_MODEL_ITEMS = "/jcr:content/model/cq:dialog/content/items";
    /**
     * getCfModel keeps only fields whose metaType equals one of these two values; every other
     * field type is dropped from the result.
     */
    private static final String TEXT_SINGLE = "text-single";
    private static final String TEXT_MULTI = "text-multi";
    private static final String CF_PATH_DOESNT_EXIST = "Content fragment destination path does not exist";
    private static final String NO_CF_MODEL_CONFIG = "Content fragment destination path does not have models configured";
    /**
     * Stores and reads the topic-to-fragment references, including the publish conditions returned
     * by getContentFragment.
     */
    @Reference
    private CfReferencesService cfReferencesService;
    @Reference
    private DxmlUtilityService dxmlUtilityService;
    @Reference
    private JsonUtils jsonUtils;
    @Reference
    private OutputReferenceStore outputReferenceStore;

    /**
     * Adds the master variation under the data node and gives it the variation and taggable
     * mixins. On the model-change path the old master is removed before this runs, so the fragment
     * is left with a single, empty master.
     */
    Node createMasterNode(Node dataNode) throws RepositoryException {
        Node masterNode = dataNode.addNode("master", "nt:unstructured");
        masterNode.addMixin("dam:cfVariationNode");
        masterNode.addMixin("cq:Taggable");
        return masterNode;
    }

    /**
     * Returns the destination path joined with the sanitised name, not the raw requested name, so
     * callers should use the returned path. Missing folder, topic, cq:conf or model all raise
     * ResourceMissingException before anything is written; only the cq:conf case carries the
     * "cq:conf" key that the servlets map to a config error code.
     */
    public String createContentFragment(Session session, CfRequestDto cfRequestDto) throws ResourceExistsException, RepositoryException, ResourceMissingException {
        String sanitiseNodeName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(cfRequestDto.getName());
        if (!session.nodeExists(cfRequestDto.getCfCreationPath()))
            throw new ResourceMissingException(CF_PATH_DOESNT_EXIST);
        if (!session.nodeExists(cfRequestDto.getTopicPath()))
            throw new ResourceMissingException("Target topic path does not exist");

        final Node destinationNode = session.getNode(cfRequestDto.getCfCreationPath());
        // The destination folder must have a jcr:content child; if it does not, getNode throws a
        // RepositoryException instead of a ResourceMissingException.
        final Node destPathJCRNode = destinationNode.getNode("jcr:content");

        //Make sure that there is a cq:conf property
        final Property cqConf = NodeUtils.getPropertyIfExists(destPathJCRNode, "cq:conf");
        if (cqConf == null) {
            throw new ResourceMissingException("cq:conf", NO_CF_MODEL_CONFIG);
        }
        // Joins the cq:conf value, the models root and the requested model name to form the model
        // node path that is stored as cq:model.
        String cfModelPath = PathUtils.appendPath(PathUtils.appendPath(cqConf.getString(), CF_MODEL_PATH), cfRequestDto.getCfModel());
        if (!session.nodeExists(cfModelPath)) {
            throw new ResourceMissingException("Content fragment model path is invalid");
        }
        Node master;
        // A new name gets a full asset tree. An existing name keeps its nodes and properties, and
        // only its master is replaced when the stored model differs from the requested one.
        if (!destinationNode.hasNode(sanitiseNodeName)) {
            CfCreationDao cfDao = new CfCreationDao().setCfModelPath(cfModelPath)
                    .setCfNodeName(sanitiseNodeName)
                    .setDestinationNode(destinationNode)
                    .setUsername(session.getUserID());

            master = createCfNodes(cfRequestDto, cfDao, session);
        } else {
            // The existing fragment's data node holds cq:model; the comparison below uses an empty
            // string when that property is absent, so an empty stored model also triggers the
            // reset.
            Node dataNode = JcrUtils.getNodeIfExists(destinationNode, sanitiseNodeName + PATH_TO_DATA);
            String cfModel = NodeUtils.getStringProperty(dataNode, "cq:model", "");
            master = JcrUtils.getNodeIfExists(destinationNode, sanitiseNodeName + PATH_TO_MASTER);
            // Changing the model swaps the master for a fresh one, so values written for the
            // previous model's fields are discarded along with the old node.
            if (!cfModel.equals(cfModelPath)) {
                //Change model on existing cf
                dataNode.setProperty("cq:model", cfModelPath);
                JcrUtils.getNodeIfExists(destinationNode, sanitiseNodeName + PATH_TO_MASTER).remove();
                master = createMasterNode(dataNode);
            }
        }

        // Each content key becomes a property on master. With null content the master is left as
        // it is: empty for a new fragment, or with its old values for a reused one. Keys not sent
        // keep their existing values.
        if (cfRequestDto.getContent() != null) {
            for (Map.Entry<String, Object> entry : cfRequestDto.getContent().entrySet()) {
                NodeUtils.setNodeProperty(master, entry.getKey(), entry.getValue());
            }
        }

        // The save comes before the reference is stored; if save throws, no reference is recorded
        // for the topic.
        session.save();
        String createdCfPath = PathUtils.appendPath(cfRequestDto.getCfCreationPath(), sanitiseNodeName);
        cfReferencesService.storeCfReference(cfRequestDto.getTopicPath(), createdCfPath, cfRequestDto.getPublishConditions());
        return createdCfPath;
    }

    /**
     * Builds the dam:Asset tree: asset (referenceable, versionable), then jcr:content with title,
     * audit and parentPath properties, then the related, renditions, metadata and data children,
     * and finally master, which it returns. The asset comes from getOrAddNode, but jcr:content is
     * always added, so callers only invoke this when the name is not yet taken.
     */
    @VisibleForTesting
    Node createCfNodes(CfRequestDto cfRequestDto, CfCreationDao cfDao, Session session) throws RepositoryException {
        Node destinationNode = cfDao.getDestinationNode();
        Node cf = JcrUtils.getOrAddNode(destinationNode, cfDao.getCfNodeName(), "dam:Asset");
        cf.addMixin("mix:referenceable");
        cf.addMixin("mix:versionable");
        Node jcrContentNode = cf.addNode("jcr:content", "dam:AssetContent");
        jcrContentNode.setProperty("contentFragment", "true");
        jcrContentNode.setProperty("jcr:title", cfRequestDto.getTitle());
        jcrContentNode.setProperty("jcr:description", cfRequestDto.getTitle());
        jcrContentNode.setProperty("jcr:lastModifiedBy", cfDao.getUsername());
        jcrContentNode.setProperty("jcr:lastModified", Calendar.getInstance());
        jcrContentNode.addNode("related", "nt:unstructured");
        jcrContentNode.addNode("renditions", "nt:folder");
        jcrContentNode.setProperty("cq:parentPath", cfRequestDto.getCfCreationPath());

        Node metadataNode = jcrContentNode.addNode("metadata", "nt:unstructured");
        metadataNode.addMixin("cq:Taggable");

        Node dataNode = jcrContentNode.addNode(DATA, "nt:unstructured");
        //set cf model
        dataNode.setProperty("cq:model", cfDao.getCfModelPath());
        // set the publishCondition
        String publishConditions = jsonUtils.getJson(cfRequestDto.getPublishConditions());
        NodeUtils.setBinaryProperty(dataNode, "guidesTopicPublishConditions", publishConditions, session);

        return createMasterNode(dataNode);
    }

    /**
     * Returns one entry per text-single or text-multi field of the model, in repository iteration
     * order, and an empty list when the items node has no children. A model name with no matching
     * node makes session.getNode throw a RepositoryException, not a ResourceMissingException.
     */
    public List<CfModelDto> getCfModel(ResourceResolver resourceResolver, String cfModel, String cfCreationFolderPath) throws ResourceMissingException, RepositoryException {
        Session session = resourceResolver.adaptTo(Session.class);
        if (session != null && !session.nodeExists(cfCreationFolderPath)) {
            throw new ResourceMissingException(CF_PATH_DOESNT_EXIST);
        }
        final Node cfCreationFolderNode = session.getNode(cfCreationFolderPath);
        final Node node = cfCreationFolderNode.getNode("jcr:content");
        if (!node.hasProperty("cq:conf")) {
            throw new ResourceMissingException("cq:conf", NO_CF_MODEL_CONFIG);
        }
        final String confPath = node.getProperty("cq:conf").getValue().getString();
        logger.info("model path is : {}{}", confPath, CF_MODEL_PATH);
        // Example: confPath "/conf/site" and cfModel "article" give
        // "/conf/site/settings/dam/cfm/models/article/jcr:content/model/cq:dialog/content/items".
        final String fullCFModelProperties = confPath + CF_MODEL_PATH + "/" + cfModel + CF_MODEL_ITEMS;
        final Node cfModelNode = session.getNode(fullCFModelProperties);
        NodeIterator iterator = cfModelNode.getNodes();
        // JCR may report a size of -1 when the count is unknown; -1 is not 0, so iteration still
        // runs in that case.
        if (null != iterator && iterator.getSize() != 0) {
            List<CfModelDto> cfModelDtos = new ArrayList<>();
            while (iterator.hasNext()) {
                Node cfModelField = iterator.nextNode();
                String metaType = NodeUtils.getStringProperty(cfModelField, "metaType", "");
                if (metaType.equals(TEXT_MULTI) || metaType.equals(TEXT_SINGLE)) {
                    String name = NodeUtils.getStringProperty(cfModelField, "name", "");
                    // The label falls back in order: fieldLabel when non-empty, then cfm-element,
                    // then "".
                    String fieldLabel = NodeUtils.getStringProperty(cfModelField, "fieldLabel", "").isEmpty() ?
                            NodeUtils.getStringProperty(cfModelField, "cfm-element", "") :
                            NodeUtils.getStringProperty(cfModelField, "fieldLabel", "");
                    CfModelDto cfModelDto = new CfModelDto()
                            .setMetaType(metaType)
                            .setName(name)
                            .setFieldName(fieldLabel);
                    cfModelDtos.add(cfModelDto);
                }
            }
            return cfModelDtos;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the names of the direct children of the models root, skipping any child named
     * jcr:content (compared case-insensitively). The list is empty when the root has no children.
     */
    public List<String> getAllModels(ResourceResolver resourceResolver, String cfCreationFolderPath) throws RepositoryException, ResourceMissingException {
        Session session = resourceResolver.adaptTo(Session.class);
        if (session != null && !session.nodeExists(cfCreationFolderPath)) {
            throw new ResourceMissingException(CF_PATH_DOESNT_EXIST);
        }
        final Node cfCreationFolderNode = session.getNode(cfCreationFolderPath);
        final Node node = cfCreationFolderNode.getNode("jcr:content");
        if (!node.hasProperty("cq:conf")) {
            throw new ResourceMissingException("cq:conf", NO_CF_MODEL_CONFIG);
        }
        final String confPath = node.getProperty("cq:conf").getValue().getString();
        logger.info("model path is : {}{}", confPath, CF_MODEL_PATH);
        final String fullCFModelProperties = confPath + CF_MODEL_PATH;
        final Node fullCFModelNode = session.getNode(fullCFModelProperties);
        NodeIterator iterator = fullCFModelNode.getNodes();
        // As in getCfModel, a size of -1 does not short-circuit; the loop decides the result.
        if (iterator.getSize() == 0) return Collections.emptyList();
        List<String> listResult = new ArrayList<>();
        while (iterator.hasNext()) {
            String name = iterator.nextNode().getName();
            if (!name.equalsIgnoreCase("jcr:content")) {
                listResult.add(name);
            }
        }
        return listResult;
    }


    /**
     * Does no existence checks and reads every node through getNodeIfExists. The publish
     * conditions come from the stored topic reference, not from the binary property written on the
     * data node at creation.
     */
    public CfDetailsDto getContentFragment(Session session, String topicPath, String cfPath) throws RepositoryException {
        Node jcrContentNode = JcrUtils.getNodeIfExists(PathUtils.appendPath(cfPath, "jcr:content"), session);
        String title = NodeUtils.getStringProperty(jcrContentNode, "jcr:title", "");
        Node dataNode = JcrUtils.getNodeIfExists(jcrContentNode, DATA);
        String model = NodeUtils.getStringProperty(dataNode, "cq:model", "");
        Node masterNode = JcrUtils.getNodeIfExists(dataNode, "master");
        CfReferencesResponseDto cfReference = cfReferencesService.getReference(topicPath, cfPath, session);
        return new CfDetailsDto().setTitle(title)
                .setModel(model)
                .setMapping(cfReferencesService.createCfMapping(masterNode))
                .setGuidesTopicPublishConditions(cfReference.getPublishConditions());
    }
}
