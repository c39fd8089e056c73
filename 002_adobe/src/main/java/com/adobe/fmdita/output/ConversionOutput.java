/*
 * Records conversion runs in the repository under /var/dxml/metadata/conversionHistory.
 * generateConversionHistoryNode makes the source node referenceable, creates or reuses a child
 * named by its identifier, then adds a random-UUID child and returns that child's path. That path
 * is what setOutputHistory expects before saveToHistoryNode copies this object's fields onto the
 * node. The static helpers write one property or a logs.txt asset to the same kind of node, and
 * failures are logged rather than thrown, except in createVersionHistoryPath.
 */
package com.adobe.fmdita.output;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.UUID;

import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionOutput {

    protected static final Logger LOG = LoggerFactory.getLogger(ConversionOutput.class);

    /**
     * Path of the node that saveToHistoryNode writes to; set it through setOutputHistory first.
     */
    private String outputHistoryPath;
    private final String filePath;
    private final String fileName;
    private final String fileType;
    private final String initiator;
    private final Long dateAdded;

    public ConversionOutput(String _filePath, String _fileType, String _userId, Long _dateAdded) {
        this.filePath = _filePath;
        // The base name drops both directory and extension, so /a/b/guide.pdf gives guide.
        this.fileName = FilenameUtils.getBaseName(filePath);
        this.fileType = _fileType;
        this.initiator = _userId;
        this.dateAdded = _dateAdded;
    }

    public void setOutputHistory(String _outputHistoryPath) {
        this.outputHistoryPath = _outputHistoryPath;
    }

    public void saveToHistoryNode(Session session) {
        Gson gson = new Gson();
        // Gson serializes the instance fields, omitting nulls by default, and skips the static
        // logger, so unset fields produce no property.
        String jsonStr = gson.toJson(this);
        try {
            Node outputNode = session.getNode(outputHistoryPath);
            JSONObject jsonObj = new JSONObject(jsonStr);
            Iterator<?> keyItr = jsonObj.keys();
            while (keyItr.hasNext()) {
                String key = (String) keyItr.next();
                // Every value is stored as a string property, so dateAdded 12345 becomes the text
                // 12345.
                String value = jsonObj.get(key).toString();
                outputNode.setProperty(key, value);
            }
            session.save();
        } catch (Exception e) {
            LOG.error("Unable to save node", e);
        }
    }

    public static void setNodeProperty(Session session, String outputHistoryPath, String propertyName, String valueName,  StringBuffer strBuf) {
        try {
            // refresh(true) keeps pending local changes while picking up changes others have saved
            // before the write.
            session.refresh(true);
            if (session.nodeExists(outputHistoryPath)) {
                Node historyNode = session.getNode(outputHistoryPath);
                historyNode.setProperty(propertyName, valueName);
                session.save();
            }
        } catch (Exception e) {
            LOG.error("Unable to set node property");
            // The failure text is appended to the caller's buffer for reporting; the exception
            // itself is not logged.
            strBuf.append("Unable to set node property");
        }
    }

    public static void saveLogsToNode(String logs, String outputHistoryPath, Session session) {

        try {
            if (session.nodeExists(outputHistoryPath)) {
                Node conversionHistoryNode = session.getNode(outputHistoryPath);
                // Builds the asset structure by hand: the asset, its jcr:content, a renditions
                // folder, an original file, and that file's resource holding the log text.
                Node logNode = conversionHistoryNode.addNode("logs.txt", "dam:Asset");

                Node jcrNode = logNode.addNode("jcr:content", "dam:AssetContent");
                Node renditionsNode = jcrNode.addNode("renditions", "nt:folder");
                Node originalNode = renditionsNode.addNode("original", "nt:file");
                Node fileNode = originalNode.addNode("jcr:content", "nt:resource");

                ValueFactory factory = session.getValueFactory();
                fileNode.setProperty("jcr:data", factory.createValue(logs));
                fileNode.setProperty("jcr:mimeType", "text/plain");
            }
            // The save runs even when the history node is missing, which persists any other
            // pending changes in the session.
            session.save();
        } catch (RepositoryException e) {
            LOG.error("Unable to save logs {}", e.getMessage());
        }

    }


    /**
     * Takes path and creates nodes under /var as necessary.
     *
     * @param session     JCR session
     * @param convHistoryPath path that needs to be created
     * @return last node of the created path
     */
    public static Node createVersionHistoryPath(Session session, String convHistoryPath) throws RepositoryException {
        // Splitting /var/dxml/x gives an empty first element and then var, dxml and x; the empty
        // parts are skipped.
        String[] pathParts = convHistoryPath.split("/");
        Node rootNode = null;

        for (String pathPart : pathParts) {
            if (StringUtils.isNotEmpty(pathPart)) {
                if ("/var".equals("/" + pathPart)) {
                    rootNode = session.getNode("/var");
                } else {
                    // Nothing is created until a var segment sets rootNode, so a path that does
                    // not start with var returns null. New nodes get the default type and are not
                    // saved here.
                    if (rootNode != null) {
                        rootNode = rootNode.hasNode(pathPart) ? rootNode.getNode(pathPart) : rootNode.addNode(pathPart);
                    }
                }

            }
        }

        return rootNode;
    }

    public static String generateConversionHistoryNode(String sourcePath, Session session) {

        try {

            // The loop retries only on stale item state or a constraint violation; any other
            // repository exception ends the method with an empty result.
            int retryCount = 0;
            boolean success = false;
            Node convertedOutput = null;

            while (!success && retryCount < Constants.MAX_RETRIES) {
                retryCount++;
                success = true;

                try {
                    session.refresh(true);
                    Node sourceNode = session.getNode(sourcePath);
                    // The referenceable mixin gives the node an identifier that names the history
                    // child; it is saved before the identifier is read.
                    sourceNode.addMixin("mix:referenceable");
                    session.save();
                    session.refresh(true);

                    String uuID = session.getNode(sourcePath).getIdentifier();

                    convertedOutput = createVersionHistoryPath(session, "/var/dxml/metadata/conversionHistory");

                    convertedOutput = convertedOutput.hasNode(uuID) ? convertedOutput.getNode(uuID)
                            : convertedOutput.addNode(uuID, "nt:unstructured");

                    session.save();



                } catch (InvalidItemStateException | ConstraintViolationException e) {
                    LOG.info("Session save failed due to {}. Retrying...", e.getMessage());
                    success = false;
                    // refresh(false) discards the failed changes, so the next attempt starts from
                    // persisted state.
                    session.refresh(false);
                }
            }
            // Empty string if no attempt got as far as assigning the history node.
            if (convertedOutput == null) {
                LOG.error("Unable to create history node for converted outputs within MAX_RETRIES");
                return StringUtils.EMPTY;
            }
            // Each run gets its own random-named child under the per-source node, for example
            // conversionHistory, then the source identifier, then a new UUID; that child's path is
            // returned.
            String outputHistoryNodeId = UUID.randomUUID().toString();
            convertedOutput = convertedOutput.addNode(outputHistoryNodeId);

            String convertedHistoryPath = convertedOutput.getPath();
            session.save();
            return convertedHistoryPath;

        } catch (RepositoryException e) {
            LOG.error(e.getMessage());
        }
        return StringUtils.EMPTY;
    }
}
