// Stand-in for an XLIFF converter library that no registry serves here (XML tokens for conversion), written from this project's callers.
package com.maxprograms.converters;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/** Cuts XML text into markup and text tokens, keeping offsets, so the skeleton keeps the source as written. */
final class XmlTokens {

    static final int TEXT = 0;
    static final int START = 1;
    static final int END = 2;
    static final int EMPTY = 3;
    static final int OTHER = 4;

    /** Stands for a code in the plain text that segmentation sees. */
    static final char CODE = '\uE000';

    private static final Pattern TRANSLATE_NO = Pattern.compile("\\stranslate\\s*=\\s*[\"']no[\"']");

    static final class Token {
        final int kind;
        final int start;
        final int end;
        final String name;
        final boolean translateNo;

        Token(int kind, int start, int end, String name, boolean translateNo) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.name = name;
            this.translateNo = translateNo;
        }
    }

    private XmlTokens() {
    }

    static List<Token> tokenize(String s) throws IOException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            if (s.charAt(i) != '<') {
                int next = s.indexOf('<', i);
                int end = next < 0 ? n : next;
                tokens.add(new Token(TEXT, i, end, null, false));
                i = end;
            } else if (s.startsWith("<!--", i)) {
                i = add(tokens, OTHER, i, close(s, i, "-->"));
            } else if (s.startsWith("<![CDATA[", i)) {
                i = add(tokens, OTHER, i, close(s, i, "]]>"));
            } else if (s.startsWith("<?", i)) {
                i = add(tokens, OTHER, i, close(s, i, "?>"));
            } else if (s.startsWith("<!", i)) {
                i = add(tokens, OTHER, i, declarationEnd(s, i));
            } else {
                int end = tagEnd(s, i);
                boolean closing = s.charAt(i + 1) == '/';
                int nameStart = closing ? i + 2 : i + 1;
                int nameEnd = nameStart;
                while (nameEnd < end && !Character.isWhitespace(s.charAt(nameEnd)) && s.charAt(nameEnd) != '/'
                        && s.charAt(nameEnd) != '>') {
                    nameEnd++;
                }
                if (nameEnd == nameStart) {
                    throw new IOException("Malformed tag at offset " + i);
                }
                String tag = s.substring(i, end);
                int kind = closing ? END : tag.endsWith("/>") ? EMPTY : START;
                tokens.add(new Token(kind, i, end, s.substring(nameStart, nameEnd), TRANSLATE_NO.matcher(tag).find()));
                i = end;
            }
        }
        return tokens;
    }

    private static int add(List<Token> tokens, int kind, int start, int end) {
        tokens.add(new Token(kind, start, end, null, false));
        return end;
    }

    private static int close(String s, int from, String closing) throws IOException {
        int at = s.indexOf(closing, from);
        if (at < 0) {
            throw new IOException("Unterminated markup at offset " + from);
        }
        return at + closing.length();
    }

    private static int tagEnd(String s, int from) throws IOException {
        char quote = 0;
        for (int i = from + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i + 1;
            } else if (c == '<') {
                break;
            }
        }
        throw new IOException("Unterminated tag at offset " + from);
    }

    /** End of a document type declaration, internal subset included. */
    private static int declarationEnd(String s, int from) throws IOException {
        char quote = 0;
        int depth = 0;
        for (int i = from + 2; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth == 0) {
                return i + 1;
            }
        }
        throw new IOException("Unterminated declaration at offset " + from);
    }

    /** For each start tag, the index of its end tag; fails on tags that don't nest. */
    static int[] match(List<Token> tokens) throws IOException {
        int[] match = new int[tokens.size()];
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind == START) {
                open.push(i);
            } else if (t.kind == END) {
                if (open.isEmpty() || !tokens.get(open.peek()).name.equals(t.name)) {
                    throw new IOException("Unexpected end tag </" + t.name + "> at offset " + t.start);
                }
                match[open.pop()] = i;
            }
        }
        if (!open.isEmpty()) {
            throw new IOException("Element <" + tokens.get(open.peek()).name + "> is not closed");
        }
        return match;
    }

    /** For each start tag, whether the element holds text of its own (not only white space). */
    static boolean[] hasText(String s, List<Token> tokens) {
        boolean[] has = new boolean[tokens.size()];
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind == START) {
                open.push(i);
            } else if (t.kind == END) {
                open.pop();
            } else if (t.kind == TEXT && !open.isEmpty() && !s.substring(t.start, t.end).isBlank()) {
                has[open.peek()] = true;
            }
        }
        return has;
    }

    /**
     * Appends decoded text to plain, one null atom per character; entity references other than the
     * predefined ones and character references stay codes.
     */
    static void decode(String raw, StringBuilder plain, List<String> atoms) {
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            int semi = c == '&' ? raw.indexOf(';', i) : -1;
            if (semi < 0) {
                plain.append(c);
                atoms.add(null);
                i++;
                continue;
            }
            String name = raw.substring(i + 1, semi);
            String value = null;
            if (name.startsWith("#")) {
                value = character(name);
            } else if ("amp".equals(name)) {
                value = "&";
            } else if ("lt".equals(name)) {
                value = "<";
            } else if ("gt".equals(name)) {
                value = ">";
            } else if ("quot".equals(name)) {
                value = "\"";
            } else if ("apos".equals(name)) {
                value = "'";
            }
            if (value == null) {
                plain.append(CODE);
                atoms.add(raw.substring(i, semi + 1));
            } else {
                for (int k = 0; k < value.length(); k++) {
                    plain.append(value.charAt(k));
                    atoms.add(null);
                }
            }
            i = semi + 1;
        }
    }

    private static String character(String reference) {
        try {
            boolean hex = reference.startsWith("#x") || reference.startsWith("#X");
            return new String(Character.toChars(Integer.parseInt(reference.substring(hex ? 2 : 1), hex ? 16 : 10)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes atoms from..to back as XML: text escaped, codes as they were. */
    static void writeRaw(CharSequence plain, List<String> atoms, int from, int to, StringBuilder out) {
        for (int k = from; k < to; k++) {
            if (atoms.get(k) != null) {
                out.append(atoms.get(k));
            } else {
                escape(plain.charAt(k), out);
            }
        }
    }

    static void escape(char c, StringBuilder out) {
        if (c == '&') {
            out.append("&amp;");
        } else if (c == '<') {
            out.append("&lt;");
        } else if (c == '>') {
            out.append("&gt;");
        } else {
            out.append(c);
        }
    }
}
