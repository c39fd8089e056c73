/*
 * A SAX handler that, in one pass over a DITA document, fills a PostProcessPOJO with the document
 * type and class, title, encoding, ids and references, and the values of chosen conditional
 * attributes. Only elements with a class attribute are examined. Their href, data, keys, conref,
 * keyref and conkeyref values are trimmed, URI-checked where needed and URL-decoded, then packed
 * into one JSON object that is added to lists chosen by class tokens. A stack of StackElement
 * entries mirrors the open elements and gathers text, so endElement can record the title and the
 * text under each id. setcAttrList must be called before parsing, and endDocument turns the
 * collected attribute values into pojo.cattr and fills defaults.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.AttributeParser;
import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;
import com.adobe.guides.core.exception.ApplicationException;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;

public class PostProcessContentHandler implements ContentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostProcessContentHandler.class);
    /**
     * Per-open-element state. Text collected here bubbles up to the parent when the element ends.
     */
    static class StackElement {
        // used when element parsed is a tag with title info text
        StringBuilder textContent = new StringBuilder();

        // elements with id to be indexed for title
        String id = null;

        // is the current element is a title
        boolean isTitle = false;

        /**
         * Set for elements whose class contains topic/topic or map/map. Only a direct topic/title
         * child of such an element is treated as a title.
         */
        boolean isDita = false;

        /**
         * When set, character data and child text are not appended, so the element's text is only
         * the resolved conref content.
         */
        boolean hasConref = false;

    }
    /**
     * Set by the first element that has a class attribute. Only that element sets _class,
     * documentType and rootTitle, and elements without a class do not count.
     */
    boolean isRoot = false;

    private final PostProcessPOJO pojo;
    /**
     * The title attribute of the root element, used by endDocument when no title element was
     * found.
     */
    private String rootTitle = null;
    private Locator2 locator;

    private ConrefResolver conrefResolver = null;
    /**
     * Names of the attributes whose values are collected. It must be set before parsing, because
     * startElement loops over it for every element that has a class.
     */
    private List<String> cAttrList = null;
    /**
     * Maps each requested attribute name to the distinct whitespace-separated tokens seen across
     * the whole document.
     */
    private final Map<String, Set<String>> cAttrMap = new HashMap<>();

    private static final Logger log = LoggerFactory.getLogger(PostProcessContentHandler.class);
    
    public PostProcessContentHandler(PostProcessPOJO pojo) {
    	this.pojo = pojo;
    }

    @Override
    public void setDocumentLocator(final Locator locator) {
        // The parser must supply a Locator2, since the cast fails otherwise. Its encoding is read
        // in startDocument.
        this.locator = (Locator2) locator;
    }

    @Override
    public void startDocument() {
    	// This encoding is used by startElement to URL-decode references. The UTF-8 default is
    	// applied only in endDocument, after all decoding is done.
    	pojo.encoding = locator.getEncoding();    	
    }

    @Override
    public void endDocument() {
    	// Each attribute with at least one value becomes a parsed entry in cattr. A JSON failure
    	// skips only that attribute.
    	for(Map.Entry<String, Set<String>> attr: cAttrMap.entrySet())
        {
            try {
                Set<String> values = attr.getValue();
                if(values != null && !values.isEmpty()) {
                	pojo.cattr.put(attr.getKey(), new AttributeParser().parseAndGetAttributeList(values));
                }
            } catch(JSONException e)
            {
                LOGGER.warn("Error: Unable to generate json for conditional attributes",e);
            }
        }

        // fall back to the root title if title is missing
        if (StringUtils.isEmpty(pojo.title)) {
           pojo.title = StringUtils.isEmpty(rootTitle) ? "" : rootTitle;
        }

        // Keeps _class non-null for consumers when the root had no class attribute.
        if (StringUtils.isEmpty(pojo._class)) {
        	pojo._class = "";
        }

        // set default encoding UTF8 if not set
        if (StringUtils.isEmpty(pojo.encoding)) {
        	pojo.encoding = "UTF-8";
        }

    }

    @Override
    public void startPrefixMapping(String s, String s1) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String s) throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        // A stack entry is pushed for every element, even one without a class, so that each pop in
        // endElement matches a push.
        final StackElement stackElement = new StackElement();
        final String elClass = atts.getValue("class");
        if (elClass != null) {

            if (!isRoot) {

                isRoot = true; // the root element
                pojo._class = elClass;

                // check if it a map or topic along with it's title
                if("dita".equals(localName)) {
                    pojo.documentType = DocumentType.MAP;
                } else if(elClass.contains("map/map")) {
                    pojo.documentType = DocumentType.MAP;
                } else if(elClass.contains("topic/topic")) {
                    pojo.documentType = DocumentType.TOPIC;
                }


                rootTitle = atts.getValue("title");

            }

            String href = atts.getValue("href");
            String conref = atts.getValue("conref");
            String keyref = atts.getValue("keyref");
            String conkeyref = atts.getValue("conkeyref");
            String data = atts.getValue("data");
            String keys = atts.getValue("keys");

            // handle dangling anchors in conrefs
            if (conref != null && conref.indexOf("#") == -1) {
                // Example: "a.dita" becomes "a.dita#".
                conref += "#";
            }

            // decode href
            if (href != null) {
                try {
                    href = href.trim();
                    // The raw value is syntax-checked before decoding. For example, "a b.dita"
                    // fails the URI check, so href becomes null and is recorded nowhere, while
                    // "a%20b.dita" passes and decodes to "a b.dita".
                    checkIfValidURI(href);
                    href = URLDecoder.decode(href, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", href, e);
                    href = null;
                }
            }

            // decode data
            if (data != null) {
                try {
                    data = data.trim();
                    checkIfValidURI(data);
                    data = URLDecoder.decode(data, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", data, e);
                    data = null;
                }
            }

            // decode keys
            if (keys != null) {
                try {
                    keys = keys.trim();
                    // Keys are decoded without a URI check.
                    keys = URLDecoder.decode(keys, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", keys, e);
                    keys = null;
                }
            }

            // decode conref
            if (conref != null) {
                try {
                    conref = conref.trim();
                    // Only the target part returned by processConref is URI-checked, but the whole
                    // conref string is decoded.
                    String target = (String) ReferenceManagement.processConref(conref).get("target");
                    if(!StringUtils.isEmpty(target)) {
                        checkIfValidURI(target);
                    }
                    conref = URLDecoder.decode(conref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", conref, e);
                    conref = null;
                }
            }

            // decode keyref
            if (keyref != null) {
                try {
                    keyref = keyref.trim();
                    keyref = URLDecoder.decode(keyref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", keyref, e);
                    keyref = null;
                }
            }

            // decode conkeyref
            if (conkeyref != null) {
                try {
                    conkeyref = conkeyref.trim();
                    conkeyref = URLDecoder.decode(conkeyref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", conkeyref, e);
                    conkeyref = null;
                }
            }


            // One object is shared by every list it is added to below. org.json's put with a null
            // value removes the key, so references that are missing or failed to decode do not
            // appear.
            final JSONObject obj = new JSONObject();
            try {
                obj.put("href", href);
                obj.put("data", data);
                obj.put("keyref", keyref);
                obj.put("conref", conref);
                obj.put("conkeyref", conkeyref);
                obj.put("_class", elClass);
                obj.put("keys", keys);
            } catch (JSONException ex) {
                log.warn("Exception : {}", ex.getMessage());
            }

            // interested only requested attributes
            for(String attribute : cAttrList) {
                final String value = atts.getValue(attribute);
                if(value != null) {
                    final Set<String> valList = new HashSet<>();
                    valList.addAll(Arrays.asList(MiscUtils.split(value, "\\s+")));
                    if(!valList.isEmpty()) {
                        if (!cAttrMap.containsKey(attribute)) {
                            cAttrMap.put(attribute, new HashSet<>());
                        }
                        final Set<String> cAttrSet = cAttrMap.get(attribute);
                        cAttrSet.addAll(valList);
                    }
                }
            }

            final String id = atts.getValue("id");

            // documentType was fixed by the root element, so topicrefs are collected only in maps.
            if(pojo.documentType == DocumentType.MAP) {
                if (elClass.contains("map/topicref")) {
                	pojo.topicRefs.put(obj);
                }
            }

            if (elClass.contains("topic/image")) {
            	pojo.images.put(obj);
            }

            if (elClass.contains("topic/object")) {
            	pojo.objects.put(obj);
            }

            // Xrefs and links go into the same list.
            if (elClass.contains("topic/xref") || elClass.contains("topic/link")) {
            	pojo.xrefs.put(obj);
            }

            if(elClass.contains("topic/topic") || elClass.contains("map/map")) {
                stackElement.isDita = true;
            }

            // A conref or conkeyref on a direct child of a title marks the title as dynamic.
            if (!stack.isEmpty() && stack.peek().isTitle) {
                if (conref != null || conkeyref != null) {
                	pojo.isDynamicTitle = true;
                }
            }

            if (!stack.isEmpty() && stack.peek().isDita) {
                if (elClass.contains("topic/title")) {
                    stackElement.isTitle = true;
                }
            }


            // This uses the decoded conref. If decoding failed, conref is null, so the element
            // collects text normally.
            stackElement.hasConref = conref != null;

            if(stackElement.hasConref) {
                // The qName is preferred, and the localName is used when the qName is empty. The
                // resolved text becomes the element's text. Nothing is added when no resolver is
                // set, and an empty string is added when resolution fails.
                final String resolvedConref = resolveConref(StringUtils.isEmpty(qName) ? localName : qName, conref);
                if (resolvedConref != null) {
                    stackElement.textContent.append(resolvedConref);
                }
            }

            if (id != null) {
                // collect ids
            	pojo.ids.add(id);
                // collect title info for each id
                stackElement.id = id;
            }


            // Set if any of the five references survived decoding. The element's object is then
            // added to outrefs once, however many references it has.
            boolean outref = false;

            if (href != null) {
                // all references
            	pojo.allrefs.add(new Reference(href, Reference.ReferenceType.HREF));
                outref = true;
            }

            if (conref != null) {
                // all references
            	pojo.allrefs.add(new Reference(conref, Reference.ReferenceType.CONREF));
                outref = true;
            }

            if (data != null) {
                // all references
            	pojo.allrefs.add(new Reference(data, Reference.ReferenceType.DATA));
                outref = true;
            }

            if (keyref != null) {
                // all references
            	pojo.allrefs.add(new Reference(keyref, Reference.ReferenceType.KEYREF));
                outref = true;
            }

            if (conkeyref != null) {
                // all references
            	pojo.allrefs.add(new Reference(conkeyref, Reference.ReferenceType.CONKEYREF));
                outref = true;
            }

            // Elements that reuse content go to crefs, whether by conref or conkeyref.
            if (conref != null || conkeyref != null) {
            	pojo.crefs.put(obj);
            }

            if (outref) {
            	pojo.outrefs.put(obj);
            }


        }

        // Pushed after inspecting the parent with peek, so the parent checks above see the
        // enclosing element.
        stack.push(stackElement);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (!stack.isEmpty()) {

            final StackElement textContentElement = stack.pop();

            // The first title element to close wins, and later titles are ignored once pojo.title
            // is non-null.
            if (textContentElement.isTitle && pojo.title == null) {
            	pojo.title = textContentElement.textContent.toString();
            }

            // The recorded text includes all descendant text. For example, <p id="x">Hello
            // <b>world</b></p> maps x to "Hello world".
            if (textContentElement.id != null) {
            	pojo.idInfoMap.put(textContentElement.id, new TopicIdInfo(
                        StringUtils.isEmpty(qName) ? localName : qName,
                        textContentElement.textContent.toString()));
            }

            // The child's text passes up to its parent unless the parent has a conref, which keeps
            // only its resolved text.
            if(!stack.isEmpty() && !stack.peek().hasConref) {
                stack.peek().textContent.append(textContentElement.textContent.toString());
            }
        } else {
            log.warn("Error: Inconsistent state detected : element being parsed but not pushed in stack");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {


        if (!stack.isEmpty()) {
            StackElement stackTop = stack.peek();
            // Text inside a conref element is dropped in favor of the resolved content.
            if(!stackTop.hasConref) {
                stackTop.textContent.append(new String(ch, start, length));
            }
        } else {
            log.warn("Error: Inconsistent state detected : element being parsed but not pushed in stack");
        }

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    	
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {

    }

    @Override
    public void skippedEntity(String name) throws SAXException {

    }

    /**
     * Returns null when there is no resolver or value, so nothing is appended. Returns "" when the
     * target is not found or resolution throws, and otherwise returns the target node's text.
     */
    private String resolveConref(final String name, final String value) {
        try {
            if(conrefResolver != null && value != null) {
                final Node node = conrefResolver.resolveConref(name, value, pojo.docPath);
                return node == null ? "" : node.getTextContent();
            }
        } catch (Exception e) {
            return "";
        }
        return null;
    }

    // stack for elements with text content
    private final ArrayDeque<StackElement> stack = new ArrayDeque<>();


    /**
     * Optional. Without a resolver, conref elements end up with no text.
     */
    public PostProcessContentHandler setConrefResolver(ConrefResolver conrefResolver) {
        this.conrefResolver = conrefResolver;
        return this;
    }

    /**
     * Required before parsing. The setters return this so they can be chained at construction.
     */
    public PostProcessContentHandler setcAttrList(List<String> cAttrList) {
        this.cAttrList = cAttrList;
        return this;
    }

    /**
     * Only a syntax check with java.net.URI. Failures are wrapped in ApplicationException, which
     * startElement catches to discard the value.
     */
    private void checkIfValidURI(final String _uri) throws ApplicationException {
        try {
            new URI(_uri);
        } catch (Exception e) {
            throw new ApplicationException("The uri " + _uri + " is invalid", e);
        }
    }
}
