// Stand-in for an XLIFF converter library that no registry serves here (SRX sentence segmentation), written from this project's callers.
package com.maxprograms.converters;

import java.io.File;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The break rules of an SRX file that apply to one language, in the order the file gives them. */
final class Srx {

    private final List<Pattern> before = new ArrayList<>();
    private final List<Pattern> after = new ArrayList<>();
    private final List<Boolean> breaking = new ArrayList<>();

    private Srx() {
    }

    static Srx load(String srxFile, String language) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc = factory.newDocumentBuilder().parse(new File(srxFile));
        boolean cascade = false;
        NodeList headers = doc.getElementsByTagNameNS("*", "header");
        if (headers.getLength() > 0) {
            cascade = "yes".equals(((Element) headers.item(0)).getAttribute("cascade"));
        }
        Map<String, Element> rules = new HashMap<>();
        NodeList ruleSets = doc.getElementsByTagNameNS("*", "languagerule");
        for (int i = 0; i < ruleSets.getLength(); i++) {
            Element e = (Element) ruleSets.item(i);
            rules.put(e.getAttribute("languagerulename"), e);
        }
        Srx srx = new Srx();
        NodeList maps = doc.getElementsByTagNameNS("*", "languagemap");
        for (int i = 0; i < maps.getLength(); i++) {
            Element map = (Element) maps.item(i);
            if (Pattern.compile(map.getAttribute("languagepattern"), Pattern.CASE_INSENSITIVE).matcher(language).matches()
                    && rules.containsKey(map.getAttribute("languagerulename"))) {
                srx.add(rules.get(map.getAttribute("languagerulename")));
                if (!cascade) {
                    break;
                }
            }
        }
        return srx;
    }

    private void add(Element ruleSet) {
        NodeList list = ruleSet.getElementsByTagNameNS("*", "rule");
        for (int i = 0; i < list.getLength(); i++) {
            Element rule = (Element) list.item(i);
            before.add(pattern(rule, "beforebreak", "(?:", ")\\z"));
            after.add(pattern(rule, "afterbreak", "\\A(?:", ")"));
            breaking.add(!"no".equals(rule.getAttribute("break")));
        }
    }

    private static Pattern pattern(Element rule, String name, String prefix, String suffix) {
        NodeList list = rule.getElementsByTagNameNS("*", name);
        String regex = list.getLength() == 0 ? "" : list.item(0).getTextContent();
        return regex.isEmpty() ? null : Pattern.compile(prefix + regex + suffix);
    }

    /** Offsets where the text breaks into sentences: the first rule that matches at an offset decides. */
    List<Integer> breaks(CharSequence text) {
        List<Integer> result = new ArrayList<>();
        for (int i = 1; i < text.length(); i++) {
            for (int r = 0; r < before.size(); r++) {
                Pattern b = before.get(r);
                Pattern a = after.get(r);
                if ((b == null || b.matcher(CharBuffer.wrap(text, 0, i)).find())
                        && (a == null || a.matcher(CharBuffer.wrap(text, i, text.length())).lookingAt())) {
                    if (breaking.get(r)) {
                        result.add(i);
                    }
                    break;
                }
            }
        }
        return result;
    }
}
