package com.adobe.fmdita.common;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.jcr.Session;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * DOM and XML helper utilities.
 */
public class DomUtils {
    protected static Logger log = LoggerFactory.getLogger(DomUtils.class);

    /**
     * Given a string of XML, it returns a DOM document
     *
     * @param xmlBuffer XML string to convert
     * @return Document loaded XML string
     */
    public static Document loadXML(String xmlBuffer) throws ApplicationException {
        try {
            DocumentBuilderFactory factory = XMLSecureParser.getSecureParser();
            factory.setNamespaceAware(true);
            // External general entities are switched off on top of the secure factory so entity
            // declarations in the input are not resolved from outside sources.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parses from UTF-8 bytes so the parser sees the same encoding the string is written
            // in; any parse or configuration failure, including a null buffer, surfaces as
            // ApplicationException.
            return builder.parse(new ByteArrayInputStream(xmlBuffer.getBytes("UTF-8")));

        } catch (Exception ex) {
            throw new ApplicationException("failed to load XML ", ex);
        }
    }

    public static String getXML(Node el) {
        return getXML(el, false);
    }

    /**
     * Get the XML from a DOM element.
     * <p>
     * Namespaces are preserved with the aid of DOM Level 3
     * (i.e. JAXP 1.4 and higher).
     *
     * @param el          element to get XML for
     * @param prettyPrint whether to pretty print the output
     * @return String of XML
     */
    public static String getXML(Node el, boolean prettyPrint) {
        // Serialises through DOM Level 3 Load and Save so namespace declarations survive; the node
        // must belong to a document, since a Document node has no owner document here.
        DOMImplementationLS domImplementation = (DOMImplementationLS) el.getOwnerDocument().getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        LSOutput lsOutput = domImplementation.createLSOutput();
        Writer stringWriter = new StringWriter();
        // The declared encoding is written into the XML declaration, though the text itself goes
        // to a character stream, not bytes.
        lsOutput.setEncoding("UTF-8");
        lsOutput.setCharacterStream(stringWriter);
        if (prettyPrint) {
            lsSerializer.getDomConfig().setParameter("format-pretty-print", true);
        }
        lsSerializer.write(el, lsOutput);
        return stringWriter.toString();
    }

    /**
     * Get the XML from a DOM element.
     * <p>
     * The no prettyprint and the assurance that namespace are preserved with
     * the aid of DOM Level 3 (i.e. JAXP 1.4 and higher).
     *
     * @param el element to to get XML for
     * @return String of XML
     */
    public static String getXMLWithoutDeclaration(Element el, boolean keepDeclaration) {
        DOMImplementationLS domImplementation = (DOMImplementationLS) el.getOwnerDocument().getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        // Despite the method name, passing true keeps the XML declaration; false omits it.
        lsSerializer.getDomConfig().setParameter("xml-declaration", keepDeclaration);
        LSOutput lsOutput = domImplementation.createLSOutput();
        Writer stringWriter = new StringWriter();
        lsOutput.setEncoding("UTF-8");
        lsOutput.setCharacterStream(stringWriter);
        lsSerializer.write(el, lsOutput);
        return stringWriter.toString();
    }

    /**
     * Serialise a DOM object to HTML
     *
     * @param el DOM element to serialise from
     * @return String serialised HTML as a string
     */
    public static String serializeToHTML(Element el) {
        try {
            TransformerFactory factory = TransformerProvider.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            transformer.transform(new DOMSource(el), result);
            return writer.toString();
        } catch (TransformerException ex) {
            log.warn("Error: Unable to serialize {}", el.getTagName(), ex);
        }
        // On a transform failure the warning is logged and an empty string is returned rather than
        // an exception.
        return "";
    }

    /**
     * Copy DOM attributes to an element.
     *
     * @param elFrom the source element
     * @param elTo   the dest element
     */
    public static void copyAttributes(Element elFrom, Element elTo) {
        Document docTo = elTo.getOwnerDocument();

        NamedNodeMap attrs = elFrom.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attrNode = attrs.item(i);
                if (attrNode instanceof Attr) {
                    Attr attr = (Attr) attrNode;

                    // Attributes are created by qualified name only, so namespace URIs of the
                    // source attributes are not carried over to the copy.
                    Attr attrNew = docTo.createAttribute(attr.getName());
                    attrNew.setValue(attr.getValue());
                    elTo.setAttributeNode(attrNew);
                }
            }
        }
    }

    /**
     * Find DOM Elements by their class name.
     *
     * @param className DOM element class name to match on
     * @param domObject Document or Element to search from.
     * @return nodelist of DOM elements
     */
    public static NodeList getElementsByClassName(String className, Element domObject) throws XPathExpressionException {
        // The class name is inserted unescaped inside single quotes; contains() also matches
        // substrings, so "map/map" matches "map/mapref" too. Only direct children of the context
        // element are searched.
        String xPathExpression = new StringBuilder("*[contains(@class, '").append(className).append("')]").toString();
        return resolveXPath(xPathExpression, domObject);
    }

    /**
     * Processes the given XPath for the element and returns the list of nodes
     *
     * @param xpath     the XPath expression
     * @param domObject the context to evaluate it against
     * @return the list of nodes fetched after string
     */
    public static NodeList resolveXPath(String xpath, Object domObject) throws XPathExpressionException {
        // A new XPath is built per call, so no compiled state is shared between threads.
        XPath xPath = XPathFactory.newInstance().newXPath();
        return (NodeList) xPath.compile(xpath).evaluate(domObject, XPathConstants.NODESET);
    }

    /**
     * Create a Document XML object from an input stream of XML
     *
     * @param input  inputstream of XML source
     * @param parser the parser to use
     * @return Document XML document
     */
    private static Document getDomFromStream(InputStream input, DomParser parser) throws ApplicationException {

        try {
            Document doc = parser.parse(input);
            // Normalising merges adjacent text nodes so later child-by-child walks see one text
            // node per run.
            doc.getDocumentElement().normalize();
            return doc;
        } catch (Exception ex) {
            throw new ApplicationException("failed to get dom from stream ", ex);
        }
    }

    public static Document getDocumentFromRepoPath(String filepath, Session session, boolean loadGrmrnValidate) {
        try {

            // Content is read from the original rendition's jcr:content under the asset, e.g.
            // "/a/b.dita" gives "/a/b.dita/jcr:content/renditions/original/jcr:content".
            javax.jcr.Node node = session.getNode(PathUtils.appendUnixSlash(filepath) + "jcr:content" +
                    "/" + "renditions" + "/" +
                    "original" + "/" + "jcr:content");
            String content = NodeUtils.getJCRDataAsString(node);
            ByteArrayInputStream input = new ByteArrayInputStream(content.getBytes("UTF-8"));
            DomParser parser;
            // The validating parser applies the schema of the profile that owns the path;
            // otherwise the same profile's non-validating parser is used.
            if (loadGrmrnValidate) {
                parser = ProfileService.getProfileByPath(filepath, session).schema.getParser();
            } else {
                parser = ProfileService.getProfileByPath(filepath, session).schema.getNonValidatingParser();
            }
            return getDomFromStream(input, parser);

        } catch (Exception e) {
            log.warn("Error: Failed to process XML in getDocumentFromRepoPath", e);
            // Every failure, including a missing node or profile, is logged and turns into null,
            // so callers must check for null.
            return null;
        }
    }

    public static String getRootOfDocument(Document doc) {
        Element root = doc.getDocumentElement();
        if (root != null) {
            return root.getNodeName();
        } else {
            return "";
        }
    }

    public static Document getDocumentFromDiskPath(String xmlDocPath, String repoRef, Session session, boolean loadGrmrnValidate) {
        try {
            Path filePath = Paths.get(xmlDocPath);
            if (!Files.exists(filePath)) {
                log.info("[Error]: Local file {} missing", xmlDocPath);
                return null;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(Files.readAllBytes(filePath));
            DomParser parser;
            // A null repoRef forces the non-validating branch, yet the profile is still looked up
            // with that null path.
            if (loadGrmrnValidate && repoRef != null) {
                parser = ProfileService.getProfileByPath(repoRef, session).schema.getParser();
            } else {
                parser = ProfileService.getProfileByPath(repoRef, session).schema.getNonValidatingParser();
            }
            return getDomFromStream(input, parser);

        } catch (Exception e) {
            // As with the repository variant, a missing or unparsable file yields null instead of
            // an exception.
            log.warn("Error: Failed to process XML in getDocumentFromDiskPath", e);
            return null;
        }
    }

    /**
     * Maps a NodeList to a stream of its nodes; a null list gives an empty stream.
     */
    public static Stream<Node> nodeListToStream(NodeList nodeList) {
        return nodeList != null ? IntStream.range(0, nodeList.getLength()).mapToObj(nodeList::item) : Stream.empty();
    }

    /**
     * Returns the ID attribute value if one exists on root xml element
     *
     * @param doc is the XML dom document
     * @return the ID value found for an xml element
     */
    public String getContainerId(Document doc) {
        Element root = doc.getDocumentElement();
        String containerID = "";
        if (root.hasAttribute("id")) {
            containerID = root.getAttribute("id");
        }

        // A "dita" root wraps several topics and may carry no id itself, so the id of its first
        // element child is used instead; text and comment nodes before it are skipped.
        if (StringUtils.isBlank(containerID) && root.getNodeName().equals("dita")) {
            Node child = root.getFirstChild();
            while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
                child = child.getNextSibling();
            }
            if (child != null && ((Element) child).hasAttribute("id")) {
                containerID = ((Element) child).getAttribute("id");
            }
        }
        return containerID;
    }

    public Document getNonValidatingDomFromStream(InputStream inputStream) throws ParserConfigurationException, IOException, SAXException {
        DomParser parser = new DomParser();
        parser.setNonValidating();
        Document doc = parser.parse(inputStream);
        doc.getDocumentElement().normalize();
        return doc;
    }

    public Document getNonValidatingDomFromText(String text) throws ParserConfigurationException, IOException, SAXException {
        return getNonValidatingDomFromStream(IOUtils.toInputStream(text));
    }


    /**
     * Sets the id to an XML file
     *
     * @param is is the incoming XML
     * @param id is the id to be set for the root topic
     * @return the outgoing XML with id, copying stream and transforming it
     */
    public InputStream addIdToXML(InputStream is, String id) throws ParserConfigurationException, IOException, SAXException {
        log.debug("Setting the id attribute for document");
        Document dom = getDocument(is);
        dom.getDocumentElement().setAttribute("id", id);
        // The Load and Save feature is requested explicitly, version "3.0", because the serialiser
        // needs it.
        final DOMImplementationLS domImplementationLS = (DOMImplementationLS) dom.getImplementation().getFeature("LS", "3.0");
        LSOutput lsOutput = domImplementationLS.createLSOutput();
        CopyStream copyStream = new CopyStream();
        lsOutput.setByteStream(copyStream);
        LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
        lsSerializer.write(dom, lsOutput);
        // The serialised bytes are exposed as a new input stream over the buffer, without copying
        // the array.
        return copyStream.getInputStream();
    }

    /**
     * Returns the DOM dcoument for an XML file
     *
     * @param is is the incoming XML
     * @return the DOM document
     */
    private Document getDocument(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = XMLSecureParser.getSecureParserNonValidating();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setValidating(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(is);
    }

    /**
     * Returns the child MapDocument referenced by the conref
     */
    public MapDocument getMapDocument(MapDocument mapDocument, String conref) {
        try {
            String childMapPath = getConrefPath(mapDocument, conref);
            javax.jcr.Node childNode = mapDocument.getFileNode().getSession().getNode(childMapPath);
            return new MapDocument(childNode);
        } catch (Exception ex) {
            log.error("Cannot fetch Map Document from ConrefPath", ex);
            return null;
        }

    }

    /**
     * Returns true when conrefmapId equals mapId of mapDocument
     */
    public Boolean hasValidConrefMapId(MapDocument mapDocument, String
            conref) {
        String mapId = getMapId(mapDocument);
        String conrefMapId = getConrefMapId(conref);
        // A conref with no map id in it is accepted; only a present, differing id makes it
        // invalid.
        if (!StringUtils.isEmpty(conrefMapId) && !mapId.equals(conrefMapId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns mapId from from mapDocument
     */
    public String getMapId(MapDocument mapDocument) {
        try {
            return (String) mapDocument.query("string(/*[contains(@class, 'map/map')]/@id)", XPathConstants.STRING);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns mapId from from conref path
     */
    public String getConrefMapId(String conref) {
        // For "file.ditamap#mapid/elemid" this yields "mapid"; with no '#', or no '/' after the
        // '#', the result is empty.
        int startIndex = conref.indexOf('#') + 1;
        int endIndex = conref.indexOf('/', startIndex);
        if (startIndex > 0 && startIndex <= endIndex) {
            return conref.substring(startIndex, endIndex);
        }
        return "";
    }

    /**
     * Returns absolute conref path
     */
    public String getConrefPath(MapDocument mapDocument, String conref) {
        try {
            // Only the part before '#' is a path; it is URL-decoded with the map's encoding before
            // resolving against the map's own path.
            String relativePath = conref.split("#")[0];
            String mapHref = URLDecoder.decode(relativePath, mapDocument.getEncoding());
            return mapDocument.getAdjustedAbsolutePath(mapDocument.getDocPath(), mapHref);
        } catch (Exception ex) {
            log.error("Cannot fetch Map Document from ConrefPath", ex);
            return null;
        }
    }

    /**
     * Returns conrefId from conref path
     */
    public String getConrefId(String conref) {
        // "a.dita#map/el" gives "el" and "a.dita#el" gives "el"; with neither character the whole
        // string is returned.
        if (conref.lastIndexOf('/') > conref.indexOf('#')) {
            return conref.substring(conref.lastIndexOf('/') + 1);
        } else {
            return conref.substring(conref.lastIndexOf('#') + 1);
        }
    }

    /**
     * Returns distinct keys in element which are not duplicate in keyMap
     */
    public Map<String, Key> getDistinctKeys(Element element, Map
            keyMap, String documentPath) {
        String keys = element.getAttribute("keys");
        String href = element.getAttribute("href");

        List<String> keysArray = Arrays.asList(MiscUtils.split(keys, " "));
        Map<String, Key> outputKeyMap = new HashMap<String, Key>();

        for (String key : keysArray) {
            if (StringUtils.isNotEmpty(key)) {
                // A key is kept only the first time it appears and only when the outer keyMap does
                // not already define it, so earlier definitions win.
                if (!keyMap.containsKey(key) && !outputKeyMap.containsKey(key)) {
                    outputKeyMap.put(key, new Key(documentPath, href, getXML(element)));
                }
            }
        }
        return outputKeyMap;
    }

    /**
     * Returns ditanode in mapDocument from given unique ID
     */
    public Node getDitaNode(MapDocument mapDocument, String id) throws
            XPathExpressionException {
        // The id is quoted with single quotes, so an id holding an apostrophe breaks the
        // expression.
        return (Node) mapDocument.query(MessageFormat.format("//*[contains(@class, 'map/topicref') and @id={0}]", "'" + id + "'"), XPathConstants.NODE);
    }


    /**
     * Returns list of ditanode in mapDocument from given unique IDs
     */
    public List<Node> getDitaNodes(MapDocument mapDocument, String
            startId, String
                                           endId) throws XPathExpressionException {
        NodeList nodeList = (NodeList) mapDocument.query("//*[contains(@class, 'map/topicref') and @id]", XPathConstants.NODESET);
        List<Node> outputNodeList = new ArrayList<Node>();
        // Collection starts at the node whose id equals startId and stops after endId, in document
        // order; if endId never follows, everything from startId to the end is returned, and if
        // startId is absent, an empty list.
        Boolean inRange = false;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                String id = element.getAttribute("id");
                if (id.equals(startId)) {
                    inRange = true;
                }
                if (inRange) {
                    outputNodeList.add(node);
                    if (id.equals(endId)) {
                        return outputNodeList;
                    }
                }
            }
        }
        return outputNodeList;
    }

    public static int isOfTypeDefaultXrefAndReturnMax(String id, int currentMax) {
        // Only ids that are exactly G_PEER_ followed by digits count, e.g. "G_PEER_12" raises a
        // max of 7 to 12; very long digit runs overflow parseInt and throw.
        Pattern pattern = Pattern.compile("G_PEER_(\\d+)");
        Matcher matcher = pattern.matcher(id);
        if(matcher.matches()) {
            final int value = Integer.parseInt(matcher.group(1));
            if(value > currentMax) {
                currentMax = value;
            }
        }
        return currentMax;
    }

    public static Object query(XPath xPathQuery, String strQuery, QName returnType, Document doc) throws XPathExpressionException {

        // reset clears any variable or function resolver state left on a shared XPath before
        // compiling.
        xPathQuery.reset();
        return xPathQuery.compile(strQuery).evaluate(doc, returnType);

    }

    /**
     * Returns a pair of all ids within the document and the highest number
     * used by a default peer id (G_PEER_n)
     *
     * @param document the document to scan
     * @return the set of ids and the highest default peer id number
     */
    public static Pair<Set<String>,Integer> getAllIdsInTheDocument(Document document) {
        Set<String> xrefs = new TreeSet<>();
        Integer maxDefaultID = 0;
        try {
            XPath xPathQuery = XPathFactory.newInstance().newXPath();
            xPathQuery.reset();
            xPathQuery.reset();
            NodeList nodeList = (NodeList) UuidUtils.query(xPathQuery, "//@id", XPathConstants.NODESET,document);
            for (int i = 0; i < nodeList.getLength(); i++){
                Node nNode = nodeList.item(i);
                String currentId;
                // Empty id values are skipped so they neither enter the set nor affect the
                // maximum.
                if (nNode.getNodeType() == Node.ATTRIBUTE_NODE && StringUtils.isNotEmpty(currentId = nNode.getNodeValue())) {
                    xrefs.add(currentId);
                    maxDefaultID = isOfTypeDefaultXrefAndReturnMax(currentId, maxDefaultID);
                }
            }
        } catch (Exception e) {
            log.error("Failed to get ids of existing references", e);
        }
        return new Pair<>(xrefs, maxDefaultID);
    }

    /**
     * This function returns a document with id attributes added on every element having peer links within it
     *
     * @param doc the document to update
     * @return the same document
     */
    public static Document addIdsToAllPeerLinks(Document doc) {
        long startTime = System.nanoTime();
        try {
            Pair<Set<String>, Integer> xrefsAndMax = getAllIdsInTheDocument(doc);
            Set<String> xrefs = xrefsAndMax.getKey();
            // New generated ids continue after the highest existing G_PEER_ number, so none
            // collides with an existing default id.
            int maxDefaultXref = xrefsAndMax.getValue().intValue();

            XPath xPathQuery = XPathFactory.newInstance().newXPath();
            xPathQuery.reset();

            String expression = "//*[@href" +
                " or @conref or @conrefend]";
            xPathQuery.reset();
            NodeList refNodes = (NodeList) xPathQuery.compile(expression).evaluate(doc, XPathConstants.NODESET);

            for (int index = 0; index < refNodes.getLength(); index++) {
                Element element = (Element) refNodes.item(index);
                String scope = element.getAttribute("scope");
                // Only elements with scope="peer" get an id; an existing non-empty id is never
                // replaced.
                if (scope.equals("peer")) {
                    if (!element.hasAttribute("id") || StringUtils.isEmpty(element.getAttribute("id"))) {
                        final String xrefId = "G_PEER_" + Integer.toString(++maxDefaultXref);
                        xrefs.add(xrefId);
                        element.setAttribute("id", xrefId);
                    }
                }
            }
            log.debug("Total xref nodes {} ", xrefs.size());
        } catch (Exception e) {
            // The exception is not logged and the document is returned as is, possibly with part
            // of the ids added.
            log.warn("Failed to add id to peer ref");
        }
        long stopTime = System.nanoTime();
        log.debug("time take to add peer links in document {} ms", (stopTime-startTime)/1000000);
        return doc;
    }

    static class CopyStream extends ByteArrayOutputStream {

        InputStream getInputStream() {
            return new ByteArrayInputStream(buf, 0,
                    count);
        }
    }
}
