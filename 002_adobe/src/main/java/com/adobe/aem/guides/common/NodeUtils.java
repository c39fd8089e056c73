package com.adobe.aem.guides.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository helpers for DITA files.
 */
public class NodeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NodeUtils.class);

    /** Mime type DITA assets are created with. */
    public static final String DITA_MIME_TYPE = "application/xml";

    private static final String ORIGINAL_CONTENT = "jcr:content/renditions/original/jcr:content";

    /**
     * Mime type of the DITA file at the path: the one its original rendition holds, else the DITA default.
     */
    public static String getMimeType(Session session, String path) {
        // A null session or path, a missing node or a repository error all give the DITA default.
        try {
            if (session != null && path != null && session.nodeExists(path)) {
                Node node = session.getNode(path);
                // When the original rendition exists but holds no mime type, the default is
                // returned; jcr:content is read only when there is no such rendition.
                if (node.hasNode(ORIGINAL_CONTENT)) {
                    Node content = node.getNode(ORIGINAL_CONTENT);
                    if (content.hasProperty("jcr:mimeType")) {
                        return content.getProperty("jcr:mimeType").getString();
                    }
                } else if (node.hasProperty("jcr:content/jcr:mimeType")) {
                    return node.getProperty("jcr:content/jcr:mimeType").getString();
                }
            }
        } catch (RepositoryException e) {
            LOG.warn("Unable to read the mime type of {}", path, e);
        }
        return DITA_MIME_TYPE;
    }
}
