// Stand-in for a host API (text API: path and string helpers), written from this project's callers.
package com.day.text;

public class Text {

    private Text() {
    }

    /** The last segment of a path: "/a/b/c" gives "c"; "/" or "" gives "". */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        if (end > 1 && path.endsWith("/")) {
            end--;
        }
        int pos = path.lastIndexOf('/', end - 1);
        return path.substring(pos + 1, end);
    }

    /** The ancestor of an absolute path that is level steps up: ("/a/b/c", 1) gives "/a/b"; "" past the root. */
    public static String getRelativeParent(String path, int level) {
        if (path == null) {
            return null;
        }
        int idx = path.length();
        if (idx > 1 && path.endsWith("/")) {
            idx--;
        }
        while (level > 0) {
            idx = path.lastIndexOf('/', idx - 1);
            if (idx < 0) {
                return "";
            }
            level--;
        }
        return idx == 0 ? "/" : path.substring(0, idx);
    }

    /** Escapes the characters a JCR name may not hold ("/", ":", "[", "]", "*", "|", "%", line breaks, and "." or "..") as %XX. */
    public static String escapeIllegalJcrChars(String name) {
        StringBuilder buffer = new StringBuilder(name.length() * 2);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '%' || ch == '/' || ch == ':' || ch == '[' || ch == ']' || ch == '*' || ch == '|'
                    || ch == '\t' || ch == '\r' || ch == '\n' || (ch == '.' && (name.equals(".") || name.equals("..")))) {
                buffer.append('%');
                buffer.append(Character.toUpperCase(Character.forDigit(ch / 16, 16)));
                buffer.append(Character.toUpperCase(Character.forDigit(ch % 16, 16)));
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }
}
