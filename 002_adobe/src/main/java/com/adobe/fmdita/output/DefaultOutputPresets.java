/*
 * Reads and writes a JSON array of output presets stored as a file node in the repository, by
 * default at /var/dxml/config/presets.json. One fair read-write lock is shared by every call in
 * the class, so reads can run together while a write excludes them. Reads return null on any
 * error. Writes create the file and its parent folders when they are missing, then replace the
 * file's content and save.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOutputPresets {
    public static final String DEFAULT_PRESETS_JSON = "/var/dxml/config/presets.json";
    /**
     * Fair mode grants the lock to the longest-waiting thread, so a writer is not starved by a
     * steady stream of readers.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    protected static final Logger  log = LoggerFactory.getLogger(DefaultOutputPresets.class);

    public static JSONArray readDefaultPresetsJson(Session session, String presetsJsonPath) {

        try {
            LOCK.readLock().lock();
            Node ntFileNode = session.getNode(presetsJsonPath);
            Node ntResourceNode = ntFileNode.getNode("jcr:content");
            // The content is read from jcr:data on the jcr:content child of the file node.
            InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
            String presetsJson = XUtils.convertStreamToString(is);

            // A parse error or a missing node returns null from the catch below, so callers must
            // handle null.
            return new JSONArray(presetsJson);

        } catch (Exception e) {
            log.warn("Error: in reading default presets",e);
            return null;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    public static void writeDefaultPresetsJson(Session session, String content, String presetsJsonPath) {

        // The bytes use the platform default charset, so how non-ASCII content is stored depends
        // on the JVM setting.
        try (InputStream is = new ByteArrayInputStream(content.getBytes(Charset.defaultCharset()))) {
            LOCK.writeLock().lock();

            ValueFactory factory = session.getValueFactory();
            Binary binary = factory.createBinary(is);
            Value value = factory.createValue(binary);

            // For a missing file, parent folders are prepared under /var/dxml/folderprofiles and a
            // new application/json file is created before the data is set below.
            if (!session.nodeExists(presetsJsonPath)) {
                String parentPath = PathUtils.getNodeParentPath(presetsJsonPath);
                NodeUtils.PrepareTargetHierarchy(session,"/var/dxml/folderprofiles", parentPath, false);

                Node parentNode = session.getNode(FilenameUtils.getFullPathNoEndSeparator(presetsJsonPath));
                JcrUtils.putFile(parentNode, FilenameUtils.getName(presetsJsonPath), "application/json", is);
            }

            Node ntFileNode = session.getNode(presetsJsonPath);
            Node ntResourceNode = ntFileNode.getNode("jcr:content");


            // Overwrites the content with the binary built above, whether the file already existed
            // or was just created.
            ntResourceNode.setProperty("jcr:data", value);
            session.save();

        } catch (Exception e) {
           log.warn("Error: in writing default presets",e);
        } finally {
            LOCK.writeLock().unlock();
        }
    }

}
