/*
 * Rewrites anchor elements in a SAX stream so that links whose data-scope marks them as peer links
 * point at resolved targets, and passes every other event to the next handler unchanged. The
 * rewriter must call setContentHandler before any event arrives. startElement detects peer
 * anchors, opens a service-user repository session the first time one is needed, and builds a
 * replacement attribute set through updatePeerLink and getResolvedLink. Both hand the element's
 * attributes, as a map, to SiteNodeUtils for the lookup. When the anchor asks for resolved link
 * text, that text is written as character data right after the rewritten start tag, and the
 * session is kept until dispose.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.SiteNodeUtils;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.swing.text.html.HTML;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.rewriter.ProcessingComponentConfiguration;
import org.apache.sling.rewriter.ProcessingContext;
import org.apache.sling.rewriter.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 * Sax transformer implemented to patch peer links in the authorable content.
 *
 * Note: It uses constructor dependency injection.
 *
 */

public class CrossMapLinkPatcher implements Transformer {

    private static final Logger log = LoggerFactory.getLogger(CrossMapLinkPatcher.class);

    private final SiteNodeUtils siteNodeUtils;

    /**
     * Downstream handler; each SAX callback dereferences it, so it has to be set through
     * setContentHandler before the first event.
     */
    private ContentHandler contentHandler;

    private final SlingRepository repository;
    /**
     * Opened lazily by initSession at the first peer link and reused for later ones. It stays null
     * if login fails and is released in dispose.
     */
    private Session session = null;

    /** Content that is to be appended after link is modified. */
    private String textContent = "";

    public CrossMapLinkPatcher(SiteNodeUtils siteNodeUtils, SlingRepository repository) {
        this.siteNodeUtils = siteNodeUtils;
        this.repository = repository;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        contentHandler.setDocumentLocator(locator);

    }

    @Override
    public void startDocument() throws SAXException {
        contentHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        contentHandler.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        contentHandler.startPrefixMapping(prefix, uri);

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        contentHandler.endPrefixMapping(prefix);

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {

        // Cleared first so that text resolved for an earlier anchor is not emitted with this
        // element.
        textContent = "";

        if (atts != null && isPeerLink(localName, atts)) {
            // The session is opened before updatePeerLink because both the href lookup and the
            // link-text lookup read it.
            initSession();
            Attributes updateAttrs = updatePeerLink(atts);

            contentHandler.startElement(uri, localName, qName, updateAttrs);

            // updatePeerLink fills textContent only for anchors carrying data-linktext. The
            // resolved title then comes ahead of any text the anchor already has in the stream.
            if (!textContent.isEmpty()) {
                contentHandler.characters(textContent.toCharArray(), 0, textContent.length());
                textContent = "";
            }

        } else {
            contentHandler.startElement(uri, localName, qName, atts);
        }
    }

    /**
     * Copies every attribute of the anchor and replaces href with the resolved link. As a side
     * effect it sets textContent to the resolved title when data-linktext is present.
     */
    Attributes updatePeerLink(Attributes oldAttrs) {

        final String olderHref = oldAttrs.getValue(HTML.Attribute.HREF.toString());
        log.trace("Updating peer link information via CrossMap link patcher for GUID: {}", olderHref);

        // The map is keyed by qualified name for the SiteNodeUtils lookups. Collectors.toMap
        // throws IllegalStateException if two attributes share a qName and NullPointerException on
        // a null value.
        Map<String, String> properties = IntStream.range(0, oldAttrs.getLength()).boxed()
                .collect(Collectors.toMap(oldAttrs::getQName, oldAttrs::getValue));

        String href = getResolvedLink(oldAttrs, properties);

        AttributesImpl newAttrs = new AttributesImpl();

        IntStream.range(0, oldAttrs.getLength()).boxed()
                .forEach(i -> newAttrs.addAttribute(oldAttrs.getURI(i), oldAttrs.getLocalName(i),
                        oldAttrs.getQName(i), oldAttrs.getType(i), oldAttrs.getValue(i)));

        // change href
        final String HREF_ATTR = HTML.Attribute.HREF.toString();
        // get the index of the original href attribute

        int idx = oldAttrs.getIndex(HTML.Attribute.HREF.toString());
        // The new href goes after all copied attributes, so idx still points at the old href when
        // it is removed below. An anchor with no href (idx is -1) simply gains one.
        newAttrs.addAttribute("", HREF_ATTR, HREF_ATTR, "", href);

        // resolve the link text
        if (oldAttrs.getValue("data-linktext") != null) {
            textContent = siteNodeUtils.resolveSiteTitle(session, properties);
        }

        if (idx >= 0) {
            newAttrs.removeAttribute(idx);
        }

        log.trace("Resolved peer link for GUID: {} {}", olderHref, href);

        return newAttrs;
    }

    /**
     * Asks SiteNodeUtils for the target and appends .html when the result has no extension and
     * data-scope is exactly peer or local. For example, a resolved docs/guide with scope peer
     * becomes docs/guide.html, while docs/guide.pdf is left alone; a blank result is returned as
     * is.
     */
    String getResolvedLink(Attributes oldAttrs, Map<String, String> properties) {
        String href = siteNodeUtils.resolveLink(session, properties);

        String scope = oldAttrs.getValue("data-scope");
        if (StringUtils.isNotBlank(href)) {
            //Add a .html extension to peer or local links that have none.
            if (FilenameUtils.getExtension(href).isEmpty()) {
                if ("peer".equals(scope) || "local".equals(scope)) {
                    href = href + ".html";
                }
            }
        }

        return href;
    }

    private boolean isPeerLink(String tagName, Attributes atts) {

        String scope = atts.getValue("data-scope");
        // The a tag matches in any letter case. The scope test is a substring match that is false
        // when data-scope is missing, so a value such as peer local qualifies here, yet
        // getResolvedLink adds no .html for it because it compares scope exactly.
        if (HTML.Tag.A.toString().equalsIgnoreCase(tagName) && StringUtils.contains(scope, "peer")) {
            return true;
        }
        return false;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        contentHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        contentHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        contentHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        contentHandler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        contentHandler.skippedEntity(name);
    }

    @Override
    public void dispose() {
        // Ends the session opened by initSession; nulling it means a second call finds nothing to
        // close.
        if (this.session != null) {
            this.session.logout();
            this.session = null;
        }
    }

    @Override
    public void init(ProcessingContext context, ProcessingComponentConfiguration config)
            throws IOException {

    }

    private void initSession() {

        try {
            if (session == null) {
                // Logs in as the fmdita-serviceuser service user. A failure is only logged, which
                // leaves session null for the lookups that follow.
                session = repository.loginService("fmdita-serviceuser", null);
            }
        } catch (RepositoryException e) {
            log.warn("Error: Failed getting session to patch crossmap link", e);
            log.debug("Failed getting session to patch crossmap link ", e);
        }
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        this.contentHandler = handler;

    }

}
