package com.adobe.dxml.citation.services.impl;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.citation.services.api.CitationCrudService;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.utils.core.exception.CitationCrudException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation for Citation CRUD operation
 */
@Component(
        service = {CitationCrudService.class},
        property = {"service.description=CRUD operation for citation",
                "service.vendor=Adobe"})
public class CitationCrudServiceImpl implements CitationCrudService {
    // Fields checked for clashes, in this order; a clash on the first one found is reported, so
    // isbn is reported ahead of id.
    private static final List<String> UNIQUE_FIELDS = Arrays.asList("isbn", "doi", "pmid", "id");
    @Reference
    private JsonUtils jsonUtils;
    @Reference
    ClosableResourceFactory closableResourceFactory;

    /**
     * {@inheritDoc}
     */
    @Override
    public String deleteEntry(String path, String id)
            throws CitationCrudException {
        // Every operation loads, edits and saves the whole XML file within one service-user
        // resolver, which is closed when the block exits.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            Document originalDoc = convertToXmlDoc(path, session);
            Optional<Node> targetNode = getCitationById(originalDoc, id);
            if (!targetNode.isPresent()) {
                throw new CitationCrudException(DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS,
                        "Citation does not exist", id);
            }
            // The target is removed from the first child of the document, taken as the citations
            // root; a citation nested deeper would not be a direct child here.
            originalDoc.getFirstChild().removeChild(targetNode.get());
            saveFile(path, originalDoc, session);
        } catch (RepositoryException | XPathExpressionException | IOException | LoginException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR, "Something went wrong",
                    id, e);
        }
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String addEntry(String path, String citationXml)
            throws CitationCrudException {
        // Kept outside the try so the technical-error exception can report the id when one was
        // read before the failure.
        String citationId = null;
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            Document xmlEntryDoc = convertToXmlDoc(citationXml);
            Document originalDoc = convertToXmlDoc(path, session);
            // Throws NoSuchElementException if the entry has no id element; this is not caught
            // below.
            citationId = getCitationId(xmlEntryDoc);
            // Null ignore node means every stored citation counts, so an entry whose id already
            // exists is rejected as a duplicate.
            Optional<String> duplicateField = validateUniqueFields(xmlEntryDoc, originalDoc, null);
            if (duplicateField.isPresent()) {
                throw new CitationCrudException(DxmlErrorCodes.RESOURCE_EXISTS,
                        "Citation already exists", citationId, duplicateField.get());
            }
            // The node must be imported into the stored document before it can be appended there.
            Node targetNode = originalDoc.importNode(xmlEntryDoc.getFirstChild(), true);
            originalDoc.getChildNodes().item(0).appendChild(targetNode);
            saveFile(path, originalDoc, session);
        } catch (RepositoryException | XPathExpressionException | IOException | LoginException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR, "Something went wrong",
                    citationId, e);
        }
        return citationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String replaceEntry(String path, String citationXml)
            throws CitationCrudException {
        String citationId = null;
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            Document xmlEntryDoc = convertToXmlDoc(citationXml);
            Document originalDoc = convertToXmlDoc(path, session);
            citationId = getCitationId(xmlEntryDoc);
            // Imported before the existence check so the replacement is ready; it is discarded if
            // a check fails.
            Node targetNode = originalDoc.importNode(xmlEntryDoc.getFirstChild(), true);
            Optional<Node> originalNode = getCitationById(originalDoc, citationId);
            if (!originalNode.isPresent()) {
                throw new CitationCrudException(DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS,
                        "Citation does not exists", citationId);
            }
            // The citation being replaced is ignored, so an unchanged isbn or doi does not count
            // as a clash with itself.
            Optional<String> duplicateField = validateUniqueFields(xmlEntryDoc, originalDoc, originalNode.get());
            if (duplicateField.isPresent()) {
                throw new CitationCrudException(DxmlErrorCodes.RESOURCE_EXISTS,
                        "Citation already exists", citationId, duplicateField.get());
            }
            // Replacing in place keeps the citation at its original position in the file.
            originalDoc.getChildNodes().item(0).replaceChild(targetNode, originalNode.get());
            saveFile(path, originalDoc, session);
        } catch (RepositoryException | XPathExpressionException | IOException | LoginException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR, "Something went wrong",
                    citationId, e);
        }
        return citationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getEntry(String path, String id)
            throws CitationCrudException {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            Session session = resourceResolver.adaptTo(Session.class);
            Document originalDoc = convertToXmlDoc(path, session);
            Optional<Node> targetNode = getCitationById(originalDoc, id);
            if (!targetNode.isPresent()) {
                throw new CitationCrudException(DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS,
                        "Citation does not exist", id);
            }
            return convertXmlNodeToHashMap(targetNode.get());
        } catch (RepositoryException | XPathExpressionException | JSONException |
                JsonProcessingException | LoginException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR, "Something went wrong",
                    id, e);
        }
    }

    /**
     * Convert xml node to string.
     *
     * @param xmlNode the XML node
     * @return the string
     * @throws CitationCrudException the citation CRUD exception
     */
    private String convertXmlToString(Node xmlNode) throws CitationCrudException {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerProvider.newInstance().newTransformer();
            // No declaration is emitted, so the string can be parsed as a bare fragment.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(xmlNode), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Failed to convert xmlNode to String", e.getMessage());
        }
    }

    /**
     * Convert Xml node to hash map.
     *
     * @param node the node
     * @return the map
     * @throws CitationCrudException the citation crud exception
     * @throws JSONException         the JSON exception
     * @throws JsonProcessingException
     */
    private Map<String, Object> convertXmlNodeToHashMap(Node node) throws CitationCrudException,
            JSONException, JsonProcessingException {
        String xmlString = convertXmlToString(node);
        JSONObject jsonObject = null;
        try {
            // For example, <citation><id>a1</id></citation> becomes {"citation":{"id":"a1"}}, and
            // only the inner object is returned.
            jsonObject = XML.toJSONObject(xmlString);
        } catch (JSONException e) {
            throw new CitationCrudException(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Failed to convert xmlString to HashMap", "");
        }
        return jsonUtils.getObjectFromJsonString(
                jsonObject.getJSONObject("citation").toString(), HashMap.class);
    }

    /**
     * Validate unique fields.
     *
     * @param xmlEntryDoc       the xml entry doc
     * @param originalDoc       the original doc
     * @param ignoreEntryNode the ignore   node
     * @return the optional
     * @throws XPathExpressionException the x path expression exception
     * @throws CitationCrudException     the citation crud exception
     */
    private Optional<String> validateUniqueFields(Document xmlEntryDoc, Document originalDoc,
            Node ignoreEntryNode)
            throws XPathExpressionException, CitationCrudException {
        Optional<String> citationField;
        // Validate each fields
        for (String uniqueField : UNIQUE_FIELDS) {
            citationField = getCitationField(xmlEntryDoc, uniqueField);
            // Fields absent from the entry are skipped, so an entry without a doi is never
            // rejected on doi.
            if (citationField.isPresent()
                    && getCitationByField(originalDoc, uniqueField, citationField.get(),
                    ignoreEntryNode).isPresent()) {
                return Optional.of(uniqueField);
            }
        }
        return Optional.empty();
    }

    /**
     * Get citation id.
     *
     * @param xmlEntryDoc the xml entry doc
     * @return the string
     */
    private String getCitationId(Document xmlEntryDoc) {
        // Uses the first id element anywhere under the entry root, including nested ones.
        return getCitationField(xmlEntryDoc, "id").get();
    }

    /**
     * Get citation field.
     *
     * @param xmlEntryDoc the xml entry doc
     * @param field       the field
     * @return the optional
     */
    private Optional<String> getCitationField(Document xmlEntryDoc, String field) {

        // Assumes the document's first child is the entry element; getElementsByTagName searches
        // all descendants, not only direct children.
        Element element = (Element) xmlEntryDoc.getFirstChild();
        NodeList nodeList = element.getElementsByTagName(field);
        if (nodeList.getLength() > 0) {
            return Optional.of(nodeList.item(0).getTextContent());
        }
        return Optional.empty();
    }

    /**
     * Get Id.
     *
     * @param citation the citation
     * @return the id
     */
    private String getId(Element citation) {
        // Returns null for a null element or one without an id, which turns off ignoring in
        // getCitationByField.
        if (citation != null && citation.getElementsByTagName("id").getLength()
                > 0) {
            return citation.getElementsByTagName("id").item(0).getTextContent();
        }
        return null;
    }

    /**
     * Gets the citation by id.
     *
     * @param doc          the doc
     * @return the citation by id
     * @throws XPathExpressionException the x path expression exception
     */
    private Optional<Node> getCitationById(Document doc, String id)
            throws XPathExpressionException {
        return getCitationByField(doc, "id", id, null);
    }

    /**
     * Gets the citation by specific field.
     * @param doc     the doc
     * @param fieldName the field name
     * @param value     the value
     * @param ignoreNode the ignore node
     * @return the citation by field
     * @throws XPathExpressionException
     */
    private Optional<Node> getCitationByField(Document doc, String fieldName, String value,
            Node ignoreNode)
            throws XPathExpressionException {
        // The value is bound as an XPath variable instead of being concatenated into the expression
        String expression = new StringBuilder().append("/citations/citation/")
                .append(fieldName).append("[text()= $value]").toString();
        NodeList nodeList = searchXmlDoc(doc, expression, value);
        // Matching is done by id rather than by node identity because the ignore node may belong
        // to another parse of the file.
        String ignoreNodeId = getId((Element) ignoreNode);
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Matches that belong to the ignored citation are skipped, and the first remaining
            // match's parent citation is returned.
            if (ignoreNodeId != null
                    && ignoreNodeId.equals(getId((Element) nodeList.item(i).getParentNode()))) {
                continue;
            }
            return Optional.of(nodeList.item(i).getParentNode());
        }
        return Optional.empty();
    }

    /**
     * Search xml doc via specified expression.
     *
     * @param doc        the doc
     * @param expression the expression
     * @param value      the value bound to the expression's variable
     * @return the node list
     * @throws XPathExpressionException the x path expression exception
     */
    private NodeList searchXmlDoc(Document doc, String expression, String value)
            throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        // The resolver returns the same value whatever variable is named, so the expression should
        // only use $value.
        xPath.setXPathVariableResolver(variableName -> value);
        return (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
    }

    /**
     * Save file in path.
     *
     * @param doc      the doc
     * @param JCR_PATH the jcr path
     * @param session  the session
     * @throws IOException         Signals that an I/O exception has occurred.
     * @throws RepositoryException the repository exception
     */
    private void saveFile(String JCR_PATH, Document doc, Session session)
            throws IOException, RepositoryException {
        javax.jcr.Node node = getFileNode(JCR_PATH, session);
        XMLSerializer serializer = new XMLSerializer();
        StringWriter stringOut = new StringWriter();
        serializer.setOutputCharStream(stringOut);
        OutputFormat format = new OutputFormat();
        // Marks the output standalone, which suits the load-external-dtd setting used on parsing.
        format.setStandalone(true);
        serializer.setOutputFormat(format);
        serializer.serialize(doc);
        // A trailing space is appended to the serialized XML before it is stored.
        node.setProperty("jcr:data", stringOut.toString().concat(" "));
        // Changes only reach the repository at this save; an exception before this point leaves
        // the file untouched.
        session.save();
    }

    /**
     * Convert stream to Xml doc.
     *
     * @param xmlStream the xml stream
     * @return the document
     */
    private Document convertToXmlDoc(final InputStream xmlStream) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // External entities and DTDs are switched off so parsing never fetches outside
            // content.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            return builder.parse(xmlStream);
        } catch (Exception e) {
            // Parse failures become unchecked exceptions, so the CRUD methods pass them on
            // unwrapped instead of as CitationCrudException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert xml string to xml doc.
     *
     * @param xmlString the xml string
     * @return the document
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private Document convertToXmlDoc(String xmlString) throws IOException {
        return convertToXmlDoc(IOUtils.toInputStream(xmlString, StandardCharsets.UTF_8.name()));
    }

    /**
     * Convert xml content to xml doc.
     *
     * @param JCR_PATH the jcr path
     * @param session  the session
     * @return the document
     * @throws RepositoryException the repository exception
     */
    private Document convertToXmlDoc(String JCR_PATH, Session session)
            throws RepositoryException {
        javax.jcr.Node node = getFileNode(JCR_PATH, session);
        return convertToXmlDoc(
                node.getProperty("jcr:data").getBinary().getStream());
    }

    /**
     * Gets the file node.
     *
     * @param JCR_PATH the jcr path
     * @param session  the session
     * @return the file node
     * @throws RepositoryException the repository exception
     */
    private javax.jcr.Node getFileNode(String JCR_PATH, Session session) throws RepositoryException {
        javax.jcr.Node node = session.getNode(JCR_PATH);
        // File data lives on the jcr:content child of the file node; PathNotFoundException is
        // raised if either node is missing.
        return node.getNode("jcr:content");
    }
}
