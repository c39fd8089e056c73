// Stand-in for an XLIFF converter library that no registry serves here (XLIFF 1.2 back to XML), written from this project's callers.
package com.maxprograms.converters;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges an XLIFF 1.2 file made by {@link Convert} back into XML: each %%%id%%% of its skeleton takes the
 * unit's target (approved, or any target when unapproved ones are accepted), else its source.
 */
public class Merge {

    private static final Pattern MARKER = Pattern.compile("%%%(\\d+)%%%");

    private Merge() {
    }

    /** Status first: "0" for success, else "1" and the reason. The catalog is not needed: no DTD is read. */
    public static List<String> merge(String xliff, String target, String catalog, boolean acceptUnapproved) {
        List<String> result = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE in the XLIFF makes parsing fail here, and the catalog argument is never
            // read, unlike the library's Merge, which loads that catalog to resolve DTDs while
            // parsing.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document doc = factory.newDocumentBuilder().parse(new File(xliff));

            // Only a skeleton with %%%id%%% markers is rebuilt, whatever datatype the file element
            // names, unlike the library's Merge, which picks the back converter by that datatype.
            String skeleton = skeleton(doc, xliff);
            Charset encoding = StandardCharsets.UTF_8;
            NodeList props = doc.getElementsByTagNameNS("*", "prop");
            for (int i = 0; i < props.getLength(); i++) {
                Element prop = (Element) props.item(i);
                if ("encoding".equals(prop.getAttribute("prop-type"))) {
                    encoding = Charset.forName(prop.getTextContent().trim());
                }
            }

            Map<String, String> units = new HashMap<>();
            NodeList list = doc.getElementsByTagNameNS("*", "trans-unit");
            for (int i = 0; i < list.getLength(); i++) {
                Element unit = (Element) list.item(i);
                Element source = first(unit, "source");
                Element translated = first(unit, "target");
                boolean useTarget = translated != null && translated.hasChildNodes()
                        && (acceptUnapproved || "yes".equals(unit.getAttribute("approved")));
                StringBuilder xml = new StringBuilder();
                content(useTarget ? translated : source, xml);
                units.put(unit.getAttribute("id"), xml.toString());
            }

            StringBuilder out = new StringBuilder();
            Matcher m = MARKER.matcher(skeleton);
            while (m.find()) {
                String xml = units.get(m.group(1));
                if (xml == null) {
                    throw new IllegalArgumentException("No trans-unit with id " + m.group(1));
                }
                m.appendReplacement(out, Matcher.quoteReplacement(xml));
            }
            m.appendTail(out);
            Files.write(Paths.get(target), out.toString().getBytes(encoding));
            result.add("0");
        } catch (Exception e) {
            result.clear();
            result.add("1");
            result.add(String.valueOf(e.getMessage()));
        }
        return result;
    }

    private static String skeleton(Document doc, String xliff) throws Exception {
        NodeList internal = doc.getElementsByTagNameNS("*", "internal-file");
        if (internal.getLength() > 0) {
            return new String(Base64.getMimeDecoder().decode(internal.item(0).getTextContent().trim()), StandardCharsets.UTF_8);
        }
        NodeList external = doc.getElementsByTagNameNS("*", "external-file");
        if (external.getLength() > 0) {
            URI href = new File(xliff).toURI().resolve(((Element) external.item(0)).getAttribute("href"));
            return new String(Files.readAllBytes(Paths.get(href)), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("The XLIFF file holds no skeleton");
    }

    private static Element first(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** Text is escaped; codes give back their markup; marks and groups give their content. */
    private static void content(Node node, StringBuilder xml) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = c.getNodeValue();
                for (int i = 0; i < text.length(); i++) {
                    XmlTokens.escape(text.charAt(i), xml);
                }
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                String name = c.getLocalName();
                if ("ph".equals(name) || "bpt".equals(name) || "ept".equals(name) || "it".equals(name)) {
                    xml.append(c.getTextContent());
                } else if ("g".equals(name) || "mrk".equals(name)) {
                    content(c, xml);
                }
            }
        }
    }
}
