package com.adobe.fmdita.common;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers.
 */
public final class EncodeUtil {

    private static final String PATH_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+,;=:@/";

    private EncodeUtil() {
    }

    /**
     * Percent-encodes (UTF-8) every character not allowed in a URI path, keeping the "/"
     * separators; e.g. "/a b/c" gives "/a%20b/c".
     */
    public static String escapePath(String path) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes: "é" gives "%C3%A9", and "%" itself is escaped, so already encoded
        // input is encoded twice. A null path throws.
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && PATH_CHARS.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
