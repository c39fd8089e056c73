// Stand-in for a host API (rewriter API: HTML to SAX parser), written from this project's callers.
package com.day.cq.rewriter.htmlparser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the HTML written to its writer and, when finished, reports it to the content handler in
 * document order: the included tags as SAX elements, everything else (other tags, comments,
 * doctype) as character data, as written.
 */
public class HtmlParser {

    private final Set<String> includedTags;
    private final boolean preserveCamelCase;
    /**
     * In this stub all HTML written to the writer is only buffered here and parsed in one pass
     * when finished() is called, whereas the real rewriter parser tokenizes the text as it is
     * written.
     */
    private final StringWriter buffer = new StringWriter();
    private final PrintWriter writer = new PrintWriter(buffer);
    private ContentHandler contentHandler;

    /** A parser reporting every tag, names in lower case. */
    public HtmlParser() {
        this(null, false);
    }

    /** A parser reporting only includedTags (all if null or empty); names kept as written if preserveCamelCase. */
    public HtmlParser(String[] includedTags, boolean preserveCamelCase) {
        this.preserveCamelCase = preserveCamelCase;
        if (includedTags == null || includedTags.length == 0) {
            this.includedTags = null;
        } else {
            this.includedTags = new HashSet<>();
            for (String tag : includedTags) {
                this.includedTags.add(tag.toLowerCase(Locale.ROOT));
            }
        }
    }

    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /** Parses what was written and sends it to the content handler. */
    public void finished() throws SAXException {
        writer.flush();
        if (contentHandler == null) {
            return;
        }
        String html = buffer.toString();
        contentHandler.startDocument();
        int pos = 0;
        int len = html.length();
        StringBuilder text = new StringBuilder();
        while (pos < len) {
            int lt = html.indexOf('<', pos);
            if (lt < 0) {
                text.append(html, pos, len);
                break;
            }
            text.append(html, pos, lt);
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                end = end < 0 ? len : end + 3;
                text.append(html, lt, end);
                pos = end;
                continue;
            }
            if (lt + 1 < len && (html.charAt(lt + 1) == '!' || html.charAt(lt + 1) == '?')) {
                int end = html.indexOf('>', lt);
                end = end < 0 ? len : end + 1;
                text.append(html, lt, end);
                pos = end;
                continue;
            }
            boolean endTag = lt + 1 < len && html.charAt(lt + 1) == '/';
            int nameStart = endTag ? lt + 2 : lt + 1;
            int nameEnd = nameStart;
            while (nameEnd < len && isNameChar(html.charAt(nameEnd))) {
                nameEnd++;
            }
            if (nameEnd == nameStart) {
                text.append('<');
                pos = lt + 1;
                continue;
            }
            int close = findTagEnd(html, nameEnd);
            String rawName = html.substring(nameStart, nameEnd);
            String name = preserveCamelCase ? rawName : rawName.toLowerCase(Locale.ROOT);
            boolean included = includedTags == null || includedTags.contains(rawName.toLowerCase(Locale.ROOT));
            int tagEnd = close < 0 ? len : close + 1;
            if (!included) {
                text.append(html, lt, tagEnd);
                pos = tagEnd;
            } else {
                flush(text);
                if (endTag) {
                    contentHandler.endElement("", name, name);
                } else {
                    int attrEnd = close < 0 ? len : close;
                    boolean empty = attrEnd > nameEnd && html.charAt(attrEnd - 1) == '/';
                    AttributesImpl attributes = parseAttributes(html, nameEnd, empty ? attrEnd - 1 : attrEnd);
                    contentHandler.startElement("", name, name, attributes);
                    if (empty) {
                        contentHandler.endElement("", name, name);
                    }
                }
                pos = tagEnd;
            }
            String lower = rawName.toLowerCase(Locale.ROOT);
            if (!endTag && (lower.equals("script") || lower.equals("style"))) {
                int end = html.toLowerCase(Locale.ROOT).indexOf("</" + lower, pos);
                end = end < 0 ? len : end;
                text.append(html, pos, end);
                pos = end;
            }
        }
        flush(text);
        contentHandler.endDocument();
    }

    private void flush(StringBuilder text) throws SAXException {
        if (text.length() > 0) {
            char[] chars = text.toString().toCharArray();
            contentHandler.characters(chars, 0, chars.length);
            text.setLength(0);
        }
    }

    private static boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == ':' || ch == '.';
    }

    /** The index of the '>' closing a tag, skipping quoted attribute values; -1 if there is none. */
    private static int findTagEnd(String html, int from) {
        char quote = 0;
        for (int i = from; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '>') {
                return i;
            }
        }
        return -1;
    }

    private AttributesImpl parseAttributes(String html, int from, int to) {
        AttributesImpl attributes = new AttributesImpl();
        int i = from;
        while (i < to) {
            while (i < to && (Character.isWhitespace(html.charAt(i)) || html.charAt(i) == '/')) {
                i++;
            }
            int nameStart = i;
            while (i < to && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '=' && html.charAt(i) != '/') {
                i++;
            }
            if (i == nameStart) {
                i++;
                continue;
            }
            String name = html.substring(nameStart, i);
            if (!preserveCamelCase) {
                name = name.toLowerCase(Locale.ROOT);
            }
            while (i < to && Character.isWhitespace(html.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < to && html.charAt(i) == '=') {
                i++;
                while (i < to && Character.isWhitespace(html.charAt(i))) {
                    i++;
                }
                if (i < to && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                    char quote = html.charAt(i);
                    int end = html.indexOf(quote, i + 1);
                    end = end < 0 || end > to ? to : end;
                    value = html.substring(i + 1, end);
                    i = end + 1;
                } else {
                    int start = i;
                    while (i < to && !Character.isWhitespace(html.charAt(i))) {
                        i++;
                    }
                    value = html.substring(start, i);
                }
            } else {
                value = name;
            }
            attributes.addAttribute("", name, name, "CDATA", value);
        }
        return attributes;
    }
}
