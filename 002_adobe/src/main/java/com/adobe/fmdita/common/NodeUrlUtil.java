package com.adobe.fmdita.common;

import com.adobe.guides.core.utils.PathUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Various utility methods for manipulation node path.
 */
public class NodeUrlUtil {

    /**
     * Seperator to be used in constructing path
     */
    public static final String SEPERATOR = "/";

    /**
     * jcr:content
     */
    public static final String JCR_CONTENT = "jcr:content";

    /**
     * Changing the extension of url
     *
     * @param path path
     * @param ext  extension replacing existing one
     * @return updated file with new extension
     */
    public static String changeExtension(String path, String ext) {

        if (path == null || ext == null) {
            return path;
        }

        // Dots around ext are stripped so ".xml" and "xml" give the same result.
        ext = StringUtils.strip(ext, ".");
        int lastIndex = path.lastIndexOf('.');
        path = path.substring(0, lastIndex == -1 ? path.length() : lastIndex);

        return path + "." + ext;
    }

    /**
     * Appending the path with append string, with a slash between them.
     *
     * @param path   parent path(JCR)
     * @param append node to be appended to parent path
     * @return new path
     */
    public static String appendPath(String path, String append) {
        return PathUtils.getInstance().appendSlash(path) +
                append;
    }

    /**
     * Appends jcr:content to the end of the node path. Removes any trailing
     * slash and/or jcr:content.
     *
     * @param path node path
     * @return path with "jcr:content" appended.
     */
    public static String appendSafeJCRContent(String path) {
        path = removeSuffix(path, SEPERATOR);
        path = removeSuffix(path, NodeUrlUtil.JCR_CONTENT);
        return NodeUrlUtil.appendPath(path, NodeUrlUtil.JCR_CONTENT);
    }
    public static String appendJCRContent(String path) {
        return NodeUrlUtil.appendPath(path, NodeUrlUtil.JCR_CONTENT);
    }
    /**
     * Removes the suffix if exists
     *
     * @param str    Original string
     * @param suffix Suffix to be removed (if exists)
     * @return the string without suffix
     */
    public static String removeSuffix(String str, String suffix) {
        if (str.endsWith(suffix)) {
            return str.substring(0, str.length() - suffix.length());
        }

        return str;
    }
}
