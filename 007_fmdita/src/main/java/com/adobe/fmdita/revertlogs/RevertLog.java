/*
 * Models one revert event and moves it to and from the repository. storetoNode writes the event as
 * an nt:unstructured child with a random UUID name under a dated folder below
 * /var/dxml/revertLogs. readfromNode turns such a node back into a map keyed by propertyList. In
 * that map contentPath is resolved from the stored identifier to the content's current path, and
 * title is derived from that content rather than stored.
 */
package com.adobe.fmdita.revertlogs;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.value.BinaryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevertLog {

    private final String userId;
    private final String prevVersion;
    private final String curVersion;
    private final String comment;
    /**
     * Holds a node identifier rather than a path, as passed by StoreLogs.
     */
    private final String contentPath;
    /**
     * Milliseconds since the epoch; FetchLogs sorts file results on it.
     */
    private final long timeStamp;

    private static final Logger logger = LoggerFactory.getLogger(RevertLog.class);

    public static final String COMMENT = "comment";

    public static final String CONTENT_PATH = "contentPath";

    /**
     * Keys returned by readfromNode; title has no stored property and is computed when read.
     */
    private static final List<String> propertyList = new ArrayList<String>();

    static {
      propertyList.add("userId");
      propertyList.add("prevVersion");
      propertyList.add("curVersion");
      propertyList.add(COMMENT);
      propertyList.add(CONTENT_PATH);
      propertyList.add("timeStamp");
      propertyList.add("title");
    }

    public RevertLog(String _userId, String _prevVersion, String _curVersion, String _comment, String _contentPath, long _timeStamp) {
        this.userId = _userId;
        this.prevVersion = _prevVersion;
        this.curVersion = _curVersion;
        this.comment = _comment;
        this.contentPath = _contentPath;
        this.timeStamp = _timeStamp;
    }

    public void storetoNode(Session session, int rollover) {
        try {
            // A null result means no target folder is available, so nothing is written.
            String targetPath = NodeUtils.prepareDateHierarchy(session, "/var/dxml/revertLogs",rollover);
            if (targetPath == null) {
                logger.warn("Error: Failed to create folder hierarchy");
                return;
            }
            Node targetNode = session.getNode(targetPath);
            Node revertNode = targetNode.addNode(UUID.randomUUID().toString(), "nt:unstructured");
            revertNode.setProperty("userId", userId);
            revertNode.setProperty("prevVersion", prevVersion);
            revertNode.setProperty("curVersion", curVersion);
            // The comment is stored as UTF-8 bytes; a null comment throws here, and the error is
            // logged before save is reached.
            Binary bin = new BinaryImpl(comment.getBytes(StandardCharsets.UTF_8));
            revertNode.setProperty(COMMENT, bin);
            revertNode.setProperty(CONTENT_PATH, contentPath);
            revertNode.setProperty("timeStamp", timeStamp);
            session.save();
        } catch (Exception ex) {
            logger.warn("Error: Failed to store revert log", ex);
        }

    }

    public static Map<String, String> readfromNode(Session session, String nodePath) {
        Map<String, String> logData = new HashMap<>();
        try {
            Node revertLogNode = session.getNode(nodePath);

            // Every key gets an entry, and a property that is missing yields an empty string.
            propertyList.forEach(propertyName -> logData.put(propertyName, addNodeData(propertyName, revertLogNode, session)));
        } catch (Exception ex) {
            logger.warn("Failed to read from path {}", nodePath, ex);
        }
        return logData; 
    }

    private static String addNodeData(String propertyName, Node node, Session session) {

        String val = "";

        try {
            if (propertyName.equals("title")) {
                // If the content node is gone, the exception is logged and an empty title is
                // returned.
                String path = node.getProperty(CONTENT_PATH).getValue().getString();
                val = FileUtils.getDocumentTitle(session.getNodeByIdentifier(path));
                // Non-breaking spaces are removed from the title.
                val = val.replace("\u00A0", "");
                return val;
            }

            // The comment is stored as a binary property.
            if (propertyName.equals(COMMENT) && node.hasProperty(COMMENT)) {
                Binary bin = node.getProperty(COMMENT).getBinary();
                InputStream stream = bin.getStream();
                val = IOUtils.toString(stream, "UTF-8");
                return val;
            }

            if (node.hasProperty(propertyName)) {
                // A long timeStamp comes back as its decimal string.
                val = node.getProperty(propertyName).getValue().getString();

                if (propertyName.equals(CONTENT_PATH)) {
                    // If the identifier no longer resolves, the catch keeps val, so the raw
                    // identifier is returned.
                    val = session.getNodeByIdentifier(val).getPath();
                }
            }

        } catch (Exception ex) {
            logger.error("Error: Failed to fetch {} of {}, error: {}", propertyName, node, ex.getMessage());
        }

        return val;
    }

}
