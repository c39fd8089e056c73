// Stand-in for an XLIFF converter library that no registry serves here (XML to XLIFF 1.2), written from this project's callers.
package com.maxprograms.converters;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts an XML file to XLIFF 1.2 and a skeleton. Each outermost element holding text of its own is a
 * paragraph; its child elements, comments and entity references become {@code <ph>} codes. Paragraphs are cut
 * into sentences by the SRX rules of the source language unless "paragraph" is "yes". Subtrees with
 * translate="no" stay in the skeleton. The skeleton is the source text with each unit replaced by %%%id%%%.
 */
public class Convert {

    private Convert() {
    }

    /** Status first: "0" for success, else "1" and the reason. */
    public static List<String> run(Map<String, String> params) {
        List<String> result = new ArrayList<>();
        try {
            String source = params.get("source");
            String xliff = params.get("xliff");
            String skeleton = params.get("skeleton");
            String srcLang = params.get("srcLang");
            if (source == null || xliff == null || skeleton == null || srcLang == null) {
                throw new IllegalArgumentException("source, xliff, skeleton and srcLang are required");
            }
            Charset encoding = params.get("srcEncoding") != null ? Charset.forName(params.get("srcEncoding"))
                    : EncodingResolver.getEncoding(source, params.get("format"));
            String text = new String(Files.readAllBytes(Paths.get(source)), encoding);
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            Srx srx = null;
            if (!"yes".equals(params.get("paragraph")) && params.get("srxFile") != null
                    && new File(params.get("srxFile")).isFile()) {
                srx = Srx.load(params.get("srxFile"), srcLang);
            }

            Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(Xliff.NS, "xliff");
            root.setAttribute("version", "1.2");
            doc.appendChild(root);
            Element file = Xliff.child(root, "file");
            file.setAttribute("original", new File(source).getName());
            file.setAttribute("source-language", srcLang);
            if (params.get("tgtLang") != null) {
                file.setAttribute("target-language", params.get("tgtLang"));
            }
            // The datatype is always "xml" and every source goes through the XML extractor below,
            // whatever the "format" parameter holds, unlike the library's Convert.run, which picks
            // a converter by that parameter.
            file.setAttribute("datatype", "xml");
            Element header = Xliff.child(file, "header");
            Element body = Xliff.child(file, "body");

            Extractor extractor = new Extractor(text, srx, body, srcLang);
            String skl = extractor.run();
            Files.write(Paths.get(skeleton), skl.getBytes(StandardCharsets.UTF_8));

            Element sklElement = Xliff.child(header, "skl");
            if ("yes".equals(params.get("embed"))) {
                Element internal = Xliff.child(sklElement, "internal-file");
                internal.setAttribute("form", "base64");
                internal.setTextContent(Base64.getEncoder().encodeToString(skl.getBytes(StandardCharsets.UTF_8)));
            } else {
                Xliff.child(sklElement, "external-file").setAttribute("href", new File(skeleton).toURI().toString());
            }
            Element props = Xliff.child(header, "prop-group");
            props.setAttribute("name", "encoding");
            Element prop = Xliff.child(props, "prop");
            prop.setAttribute("prop-type", "encoding");
            prop.setTextContent(encoding.name());

            Xliff.write(doc, Paths.get(xliff));
            result.add("0");
        } catch (Exception e) {
            result.clear();
            result.add("1");
            result.add(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** Walks the tokens of the source, writing the skeleton and a trans-unit per segment. */
    private static final class Extractor {
        private final String text;
        private final List<XmlTokens.Token> tokens;
        private final int[] match;
        private final boolean[] hasText;
        private final Srx srx;
        private final Element body;
        private final String srcLang;
        private final StringBuilder skl = new StringBuilder();
        private int units;

        Extractor(String text, Srx srx, Element body, String srcLang) throws java.io.IOException {
            this.text = text;
            this.tokens = XmlTokens.tokenize(text);
            this.match = XmlTokens.match(tokens);
            this.hasText = XmlTokens.hasText(text, tokens);
            this.srx = srx;
            this.body = body;
            this.srcLang = srcLang;
        }

        String run() {
            copy(0, tokens.size());
            return skl.toString();
        }

        private String raw(int from, int toInclusive) {
            return text.substring(tokens.get(from).start, tokens.get(toInclusive).end);
        }

        private void copy(int from, int to) {
            int i = from;
            while (i < to) {
                XmlTokens.Token t = tokens.get(i);
                if (t.kind == XmlTokens.START) {
                    int end = match[i];
                    if (t.translateNo) {
                        skl.append(raw(i, end));
                    } else {
                        skl.append(raw(i, i));
                        if (hasText[i]) {
                            paragraph(i + 1, end);
                        } else {
                            copy(i + 1, end);
                        }
                        skl.append(raw(end, end));
                    }
                    i = end + 1;
                } else {
                    skl.append(raw(i, i));
                    i++;
                }
            }
        }

        /** One atom per text character (null) or per code (its raw markup). */
        private void paragraph(int from, int to) {
            StringBuilder plain = new StringBuilder();
            List<String> atoms = new ArrayList<>();
            int i = from;
            while (i < to) {
                XmlTokens.Token t = tokens.get(i);
                if (t.kind == XmlTokens.TEXT) {
                    XmlTokens.decode(text.substring(t.start, t.end), plain, atoms);
                    i++;
                } else if (t.kind == XmlTokens.START && t.translateNo) {
                    plain.append(XmlTokens.CODE);
                    atoms.add(raw(i, match[i]));
                    i = match[i] + 1;
                } else {
                    plain.append(XmlTokens.CODE);
                    atoms.add(raw(i, i));
                    i++;
                }
            }
            List<Integer> breaks = srx == null ? new ArrayList<>() : srx.breaks(plain);
            breaks.add(plain.length());
            int start = 0;
            for (int end : breaks) {
                segment(plain, atoms, start, end);
                start = end;
            }
        }

        private void segment(CharSequence plain, List<String> atoms, int a, int b) {
            int s = a;
            int e = b;
            while (s < e && atoms.get(s) == null && Character.isWhitespace(plain.charAt(s))) {
                s++;
            }
            while (e > s && atoms.get(e - 1) == null && Character.isWhitespace(plain.charAt(e - 1))) {
                e--;
            }
            boolean words = false;
            for (int k = s; k < e && !words; k++) {
                words = atoms.get(k) == null && !Character.isWhitespace(plain.charAt(k));
            }
            if (!words) {
                XmlTokens.writeRaw(plain, atoms, a, b, skl);
                return;
            }
            XmlTokens.writeRaw(plain, atoms, a, s, skl);
            units++;
            skl.append("%%%").append(units).append("%%%");
            XmlTokens.writeRaw(plain, atoms, e, b, skl);

            Element unit = Xliff.child(body, "trans-unit");
            unit.setAttribute("id", String.valueOf(units));
            unit.setAttributeNS(XMLConstants.XML_NS_URI, "xml:space", "preserve");
            Element src = Xliff.child(unit, "source");
            src.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", srcLang);
            StringBuilder run = new StringBuilder();
            int ph = 0;
            for (int k = s; k < e; k++) {
                if (atoms.get(k) == null) {
                    run.append(plain.charAt(k));
                } else {
                    if (run.length() > 0) {
                        src.appendChild(src.getOwnerDocument().createTextNode(run.toString()));
                        run.setLength(0);
                    }
                    Element code = Xliff.child(src, "ph");
                    code.setAttribute("id", String.valueOf(++ph));
                    code.setTextContent(atoms.get(k));
                }
            }
            if (run.length() > 0) {
                src.appendChild(src.getOwnerDocument().createTextNode(run.toString()));
            }
        }
    }

}
