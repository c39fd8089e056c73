package com.adobe.guides.html;

import static com.adobe.guides.html.HTMLConstants.LINK_INLINE_CSS_SELECTORS;
import static com.adobe.guides.html.HTMLConstants.LINK_TAGS;

import com.adobe.fmdita.common.UrlUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.css.CssParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTML Parser Class
 *
 *
 */
@Component(
        service = HTMLParser.class,
        property = {
                "service.description=HTML Parser Service",
                "service.vendor=Adobe",
        }
)
public class HTMLParser {

    protected static final Logger log = LoggerFactory.getLogger(HTMLParser.class);

    @Reference
    CssParser cssParser;

    /**
     * Get an HTML document from the given (X)HTML string.
     * @param htmlString
     * @return
     */
    public Document loadFromString(String htmlString) {
        return Jsoup.parse(htmlString);
    }

    /**
     * Get an HTML document from file
     * @param filePath
     * @return
     * @throws IOException
     */
    public Document loadFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        return Jsoup.parse(file, "utf-8");
    }

    /**
     * Get an HTML document from the provided input stream.
     * @param inputStream
     * @return
     * @throws IOException
     */
    public Document loadFromStream(InputStream inputStream, String absolutePath) throws IOException {
        return Jsoup.parse(inputStream, "utf-8", "file://" + absolutePath);
    }

    /**
     * parse the HTML document and get the list of links from the attributes of links as well as from inline css
     * @param rootElement root element of the HTML document
     * @return list of links from the document.
     */

    public List<String> getLinks(Element rootElement) {

        final List<String> links = new ArrayList<>();
        // For example the keys "a" and "img" become the selector "a,img", so one select call finds
        // every link-bearing tag.
        String combinedLinkTags = String.join(",", LINK_TAGS.keySet());
        Elements elements = rootElement.select(combinedLinkTags);
        elements.forEach(element -> {

            // The tag name is lower-cased to match the map keys; a tag without a key would give
            // null here, but only keyed tags are selected.
            LINK_TAGS.get(element.tagName().toLowerCase()).forEach(attribute -> {

                // A missing attribute gives an empty string, and whether that counts as a link
                // depends on UrlUtil.isRelative.
                String link = element.attr(attribute);
                if (UrlUtil.isRelative(link) && !(UrlUtil.isInternalUrl(link)))
                    links.add(link);
            });
        });

        // Links from inline CSS are appended after the attribute links, and duplicates are kept.
        List<String> inlineLinks = getLinksFromInlineCss(rootElement);
        links.addAll(inlineLinks);
        return links;
    }

    /**
     * Result valid if attribute value is relative and not internal link.
     * @param element
     * @return
     */
    public Optional<String> getLinkAttribute(Element element) {
        // Unknown tags give empty rather than failing on a null list lookup.
        if (!LINK_TAGS.containsKey(element.tagName().toLowerCase())) {
            return Optional.empty();
        }

        // Attributes are tried in list order and the first blank-free, non-external, non-internal
        // value wins, so for "img" longdesc beats src.
        for (String attrName : LINK_TAGS.get(element.tagName().toLowerCase())) {
            String link = element.attr(attrName);
            if (!StringUtils.isBlank(link) && !UrlUtil.isExternalUrl(link) && !UrlUtil.isInternalUrl(link)) {
                return Optional.of(attrName);
            }
        }

        return Optional.empty();
    }

    // Uses the injected cssParser, or the one that getInstance sets on an instance built
    // without OSGi.
    public List<String> getLinksFromInlineCss(Element rootElement) {
        final List<String> links = new ArrayList<>();

        for (String combinedInlineCssLinkTag : LINK_INLINE_CSS_SELECTORS.keySet()) {
            Elements elements = rootElement.select(combinedInlineCssLinkTag);
            elements.forEach(element -> {
                LINK_INLINE_CSS_SELECTORS.get(combinedInlineCssLinkTag).forEach(attribute -> {
                    String inlineCss = element.attr(attribute);
                    List<String> linksFromInlineStyle = cssParser.getLinksFromInlineStyle(inlineCss);
                    for (String link : linksFromInlineStyle) {
                        if (!(UrlUtil.isExternalUrl(link)) && !(UrlUtil.isInternalUrl(link))) {
                            links.add(link);
                        }
                    }
                });
            });
        }
        return links;
    }

    // Falls back to a plain instance outside an OSGi container; that instance gets its cssParser
    // from CssParser.getInstance.
    public static HTMLParser getInstance()
    {
        HTMLParser parser = OSGIServiceUtil.getService(HTMLParser.class, HTMLParser.class);
        if(parser == null)
        {
            parser = new HTMLParser();
            parser.cssParser = CssParser.getInstance();
        }
        return parser;
    }
}
