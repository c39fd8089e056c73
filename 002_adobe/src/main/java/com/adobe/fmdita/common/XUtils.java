package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.IOUtils;

/**
 * Small stream, property and XPath helpers.
 */
public final class XUtils {

    private XUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream is) {
        // The stream is closed even when reading fails, so the caller must not reuse it.
        try (InputStream in = is) {
            // The bytes must be UTF-8. Any other encoding is decoded wrongly rather than rejected.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Values of a single or multi-valued property as strings; empty when the property is absent.
     */
    public static String[] getStringsProperty(Node node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) {
            return new String[0];
        }
        Property property = node.getProperty(name);
        // A single value gives a one-element array.
        if (!property.isMultiple()) {
            return new String[] {property.getString()};
        }
        Value[] values = property.getValues();
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is converted by JCR rules, e.g. a long 5 gives "5".
            strings[i] = values[i].getString();
        }
        return strings;
    }

    /**
     * Makes a value safe inside a single-quoted XPath string literal by doubling its single
     * quotes; null stays null.
     */
    public static String encodeValueForXPath(String value) {
        if (value == null) {
            return null;
        }
        // E.g. O'Neil gives O''Neil. This holds only inside '...' literals, since double quotes
        // are left unchanged.
        return value.replace("'", "''");
    }
}
