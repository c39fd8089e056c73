/*
 * Builds an experience fragment page from a JSON request and reads stored fragment details back.
 * createExperienceFragment first checks that the destination, topic and template paths exist. It
 * then removes any existing node with the same sanitised name and creates the page with a
 * top-level jcr:content and a master variation, using template properties such as those
 * getTemplateProperties returns. Next it copies the template's initial root under master and adds
 * one child node per typed Content item parsed from the request JSON. After saving, it records a
 * reference from the topic to the new fragment path, and getExperienceFragment reads title,
 * template and publish conditions back from master/jcr:content.
 */
package com.adobe.aem.guides.article.publish.xf.services;

import com.adobe.aem.guides.article.publish.xf.dao.XfCreationDao;
import com.adobe.aem.guides.article.publish.xf.dto.XfDetailsDto;
import com.adobe.aem.guides.article.publish.xf.dto.XfRequestDto;
import com.adobe.aem.guides.article.publish.xf.dto.XfTemplateRequestDto;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.util.ComponentDeserializer;
import com.adobe.dxml.article.publish.xf.services.XfReferencesService;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.ResourceExistsException;
import com.adobe.guides.core.exception.ResourceMissingException;
import com.adobe.guides.dto.PublishConditionsDto;
import com.day.cq.search.QueryBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.model.Content;
import io.swagger.model.Page;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;

import org.apache.commons.io.FilenameUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = XfService.class)
public class XfService {
    private static final Logger logger = LoggerFactory.getLogger(XfService.class);
    private static final String SLING_RESOURCE_TYPE = "sling:resourceType";
    private static final String XF_RESOURCE_TYPE = "cq/experience-fragments/components/experiencefragment";
    private static final String XF_TEMPLATE = "/libs/cq/experience-fragments/components/experiencefragment/template";
    private static final String CQ_TEMPLATE = "cq:template";
    private static final String XF_VARIANT_TYPE = "cq:xfVariantType";
    private static final String ROOT = "root";
    private static final String TEMPLATE_INITIAL_NODE_PATH = "initial/jcr:content/root";
    private static final String MASTER_JCR_CONTENT_NODE_PATH = "master/jcr:content";

    @Reference
    private QueryBuilder queryBuilder;

    @Reference
    private DxmlUtilityService dxmlUtilityService;

    @Reference
    private XfReferencesService xfReferencesService;

    @Reference
    JsonUtils jsonUtils;

    /**
     * Keeps only the text after the last '/' and appends "-" and the counter, so
     * "core/components/text" with 3 gives "text-3". A name without '/' is kept whole because
     * lastIndexOf returns -1. Uniqueness rests only on the counter being distinct within one
     * container.
     */
    public static String createUniqueNodeName(String name, int compCount) {
        return new StringBuilder(name.substring(name.lastIndexOf('/') + 1))
                .append("-").append(String.valueOf(compCount)).toString();
    }

    /**
     * @param imagePath imagePath to be cleansed.
     * @return imagePath after extracting image path from it.
     */
    private static String extractImagePath(String imagePath) {
        // The lazy group captures everything between src=" and the first "/_jcr_content". For
        // example, <img src="/content/dam/a.png/_jcr_content/renditions/x"> yields
        // "/content/dam/a.png", and input without that shape yields null.
        String patternString = "<img\\s+src\\s*=\\s*\"(.*?)\\/_jcr_content";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(imagePath);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /*
     * Creates AEM components from JSON API response.
     */
    public void createComponents(Node containerNode, List<Content> content)
            throws RepositoryException {
        // The counter advances only for items that have a type, so node names are numbered 1, 2,
        // 3… over typed items in list order, with no gaps for skipped ones.
        int compCount = 0;
        for (final Content curComponent : content) {
            logger.debug("Creating component: {}", curComponent);
            final String type = curComponent.getType();

            // An item with a null type creates no node and does not advance the counter.
            if (type == null) {
                logger.warn("Unsupported type detected: '{}', skipping...", type);
                continue;
            }

            compCount++;
            final String nodeName = createUniqueNodeName(type, compCount);
            final Node curNode = containerNode.addNode(nodeName);
            // The same JSON type string feeds both the node name and sling:resourceType.
            curNode.setProperty(SLING_RESOURCE_TYPE, type);
            if (curComponent.getAttrs() != null) {
                for (Map.Entry<String, Object> entry : curComponent.getAttrs().entrySet()) {
                    // For any type containing "image" (any case), a fileReference attribute (key
                    // in any case) is rewritten in place in the item's attribute map to the
                    // extracted path. When the regex finds no match, the entry becomes null before
                    // it is written.
                    if (type.toLowerCase().contains("image") && entry.getKey().equalsIgnoreCase("fileReference")) {
                        String imgPath = extractImagePath(entry.getValue().toString());
                        entry.setValue(imgPath);
                    }
                    NodeUtils.setNodeProperty(curNode, entry.getKey(),
                            entry.getValue());
                }
            }
        }
    }

    public List<Content> getContents(XfRequestDto xfRequestDto) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Content.class, new ComponentDeserializer());
        Gson gson = builder.create();
        // ComponentDeserializer is registered for Content, so each element of the page's content
        // array is built by it rather than by Gson's default mapping.
        Page page = gson.fromJson(xfRequestDto.getContent(), Page.class);
        return page.getContent();
    }

    /**
     * Reads three values from the template's initial/jcr:content node. sling:resourceType and
     * cq:template must both be present or ResourceMissingException is thrown, while
     * cq:xfVariantType is optional. A template without an initial/jcr:content child makes getNode
     * throw a RepositoryException.
     */
    public XfTemplateRequestDto getTemplateProperties(Session session, XfRequestDto xfRequestDto) throws RepositoryException, ResourceMissingException {

        if (!session.nodeExists(xfRequestDto.getXfTemplate())) {
            throw new ResourceMissingException("Template does not exist");
        }

        final Node tnode = session.getNode(xfRequestDto.getXfTemplate());
        final Node templateNode = tnode.getNode("initial/jcr:content");
        if (!templateNode.hasProperty(SLING_RESOURCE_TYPE) ||
                !templateNode.hasProperty(CQ_TEMPLATE)) {
            throw new ResourceMissingException("Invalid Template");
        }

        // Empty strings are the defaults; after the guard above, only the variant type can stay
        // empty, and setMasterJcrContentNodeProperties skips it in that case.
        String xfVariantType = "", resourceType = "", cqTemplate = "";

        if (templateNode.hasProperty(XF_VARIANT_TYPE)) {
            xfVariantType = templateNode.getProperty(XF_VARIANT_TYPE).getValue().getString();
        }
        if (templateNode.hasProperty(SLING_RESOURCE_TYPE)) {
            resourceType = templateNode.getProperty(SLING_RESOURCE_TYPE).getValue().getString();
        }
        if (templateNode.hasProperty(CQ_TEMPLATE)) {
            cqTemplate = templateNode.getProperty(CQ_TEMPLATE).getValue().getString();
        }

        return new XfTemplateRequestDto(xfVariantType, resourceType, cqTemplate);
    }

    /**
     * Checks destination, then topic, then template; the first missing path throws, and a normal
     * return is the only signal that all three exist.
     */
    public void areParamsValidForXFCreation(Session session, XfRequestDto xfRequestDto) throws RepositoryException, ResourceMissingException {
        if (!session.nodeExists(xfRequestDto.getXfCreationPath())) {
            throw new ResourceMissingException("Experience fragment destination path does not exist");
        }

        if (!session.nodeExists(xfRequestDto.getTopicPath())) {
            throw new ResourceMissingException("Target topic path does not exist");
        }

        if (!session.nodeExists(xfRequestDto.getXfTemplate())) {
            throw new ResourceMissingException("Template does not exist");
        }
    }

    public String createExperienceFragment(Session session, XfRequestDto xfRequestDto, XfTemplateRequestDto xfTemplateRequestDto) throws ResourceExistsException, RepositoryException, ResourceMissingException, ApplicationException {
        // The sanitised name is both the child node name and the last segment of the returned
        // path.
        String sanitiseNodeName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(xfRequestDto.getName());

        areParamsValidForXFCreation(session, xfRequestDto);

        final Node destinationNode = session.getNode(xfRequestDto.getXfCreationPath());
        // An existing fragment of the same name is replaced rather than causing a failure; its
        // removal becomes durable at the first session.save() inside createXfNodes.
        if (destinationNode.hasNode(sanitiseNodeName)) {
            destinationNode.getNode(sanitiseNodeName).remove();
        }

        try {
            final XfCreationDao xfDao = new XfCreationDao()
                    .setDestinationNode(destinationNode)
                    .setXfNodeName(sanitiseNodeName)
                    .setUsername(session.getUserID());

            // Order matters: components are added under the root node that createXfNodes copies
            // from the template, so that node must exist before createComponents runs.
            final Node xfRootNode = createXfNodes(xfRequestDto, xfDao, xfTemplateRequestDto, session);
            final List<Content> contents = getContents(xfRequestDto);
            createComponents(xfRootNode, contents);
            session.save();
            // Paths.get joins with the platform separator and separatorsToUnix turns it into a '/'
            // path, e.g. "/content/experience-fragments/site" plus "my-xf" gives
            // "/content/experience-fragments/site/my-xf".
            final String createdxfPath = FilenameUtils.separatorsToUnix(Paths.get(xfRequestDto.getXfCreationPath(), sanitiseNodeName).toString());
            // The reference is stored only after the save succeeded.
            xfReferencesService.storeXfReference(xfRequestDto.getTopicPath(), createdxfPath, xfRequestDto.getPublishConditions(), xfRequestDto.getMappingName());
            return createdxfPath;
        } catch (RepositoryException e) {
            throw new ApplicationException("Error: while replacing components", e);
        }
    }

    /**
     * The top-level page content always gets the fixed experience fragment template and resource
     * type, with the request title, the session user and the current time.
     */
    void setJcrContentNodeProperties(Node jcrContentNode, XfCreationDao xfDao, XfRequestDto xfRequestDto) throws RepositoryException {
        jcrContentNode.setProperty("cq:template", "/libs/cq/experience-fragments/components/experiencefragment/template");
        jcrContentNode.setProperty("jcr:title", xfRequestDto.getTitle());
        jcrContentNode.setProperty("sling:resourceType", "cq/experience-fragments/components/experiencefragment");
        jcrContentNode.setProperty("jcr:lastModifiedBy", xfDao.getUsername());
        jcrContentNode.setProperty("jcr:lastModified", java.util.Calendar.getInstance());
    }

    /**
     * Unlike the top-level node, the master variation takes its resource type and cq:template from
     * the template's initial content and is flagged as the master variation.
     */
    void setMasterJcrContentNodeProperties(Node masterJcrContentNode, XfTemplateRequestDto xfTemplateRequestDto, XfRequestDto xfRequestDto, XfCreationDao xfDao, Session session) throws RepositoryException {
        masterJcrContentNode.setProperty("jcr:title", xfRequestDto.getTitle());
        if (!Strings.isNullOrEmpty(xfTemplateRequestDto.getXfVariantType())) {
            masterJcrContentNode.setProperty(XF_VARIANT_TYPE, xfTemplateRequestDto.getXfVariantType());
        }
        masterJcrContentNode.setProperty(SLING_RESOURCE_TYPE, xfTemplateRequestDto.getResourceType());
        masterJcrContentNode.setProperty("cq:template", xfTemplateRequestDto.getCqTemplate());
        masterJcrContentNode.setProperty("jcr:lastModified", java.util.Calendar.getInstance());
        masterJcrContentNode.setProperty("jcr:lastModifiedBy", xfDao.getUsername());
        masterJcrContentNode.setProperty("cq:xfMasterVariation", true);
        masterJcrContentNode.setProperty("guidesSelectedFolderProfile", xfRequestDto.getSelectedFolderProfile());
        masterJcrContentNode.setProperty("guidesIsGlobalMapping", xfRequestDto.isGlobalMapping());

        // Publish conditions are stored as UTF-8 JSON in a binary property, which
        // getExperienceFragment reads back and parses into PublishConditionsDto.
        String publishConditions = jsonUtils.getJson(xfRequestDto.getPublishConditions());
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(publishConditions.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        masterJcrContentNode.setProperty("guidesTopicPublishConditions", binary);
    }

    /**
     * Creates page → jcr:content and page → master → jcr:content, and saves before Workspace.copy
     * because workspace operations act on persisted state and cannot see unsaved nodes. The copy
     * writes directly to the workspace and fails if master/jcr:content/root already exists.
     * Returns that copied root node.
     */
    @VisibleForTesting
    Node createXfNodes(XfRequestDto xfRequestDto, XfCreationDao xfDao, XfTemplateRequestDto xfTemplateRequestDto, Session session) throws RepositoryException {
        final Node destinationNode = xfDao.getDestinationNode();
        final Node xf = destinationNode.addNode(xfDao.getXfNodeName(), "cq:Page");
        final Node jcrContentNode = xf.addNode("jcr:content", "cq:PageContent");
        setJcrContentNodeProperties(jcrContentNode, xfDao, xfRequestDto);

        final Node masterNode = xf.addNode("master", "cq:Page");
        final Node masterJcrContentNode = masterNode.addNode("jcr:content", "cq:PageContent");
        setMasterJcrContentNodeProperties(masterJcrContentNode, xfTemplateRequestDto, xfRequestDto, xfDao, session);
        session.save();

        final Workspace workspace = session.getWorkspace();
        // Source is <template>/initial/jcr:content/root and target is <master jcr:content>/root,
        // so the template's initial component tree becomes the fragment's root.
        workspace.copy(PathUtils.appendPath(xfRequestDto.getXfTemplate(), TEMPLATE_INITIAL_NODE_PATH),
                PathUtils.appendPath(masterJcrContentNode.getPath(), "root"));

        return masterJcrContentNode.getNode(ROOT);
    }

    /**
     * Reads from <path>/master/jcr:content; a missing node or any of the three properties makes
     * the JCR calls throw. The binary stream is turned into a string, then parsed into
     * PublishConditionsDto.
     */
    public XfDetailsDto getExperienceFragment(Session session, String path) throws RepositoryException, IOException {
        Node contentNode = session.getNode(PathUtils.appendPath(path, MASTER_JCR_CONTENT_NODE_PATH));
        XfDetailsDto xfDetailsDto = new XfDetailsDto()
                .setTitle(contentNode.getProperty("jcr:title").getString())
                .setTemplate(contentNode.getProperty(CQ_TEMPLATE).getString());
        InputStream is = contentNode.getProperty("guidesTopicPublishConditions").getBinary().getStream();
        String publishConditions = XUtils.convertStreamToString(is);
        PublishConditionsDto publishConditionsDto = jsonUtils.getObjectFromJsonString(publishConditions, PublishConditionsDto.class);
        xfDetailsDto.setGuidesTopicPublishConditions(publishConditionsDto);
        return xfDetailsDto;
    }
}
