/*
 * Copies a local directory tree into the repository below an existing parent node.
 * copyDiskDirToServer and copyFile recurse into each other. Each directory becomes a sling:Folder
 * node, created or reused. Each regular file is read as UTF-8 text and stored through
 * NodeUtils.createNTFile. Invalid input, or a folder node that cannot be created, stops the copy
 * silently without throwing.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.NodeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskUtil {

  private static final Logger log = LoggerFactory.getLogger(DiskUtil.class.getName());

  /**
   * Example: parent "/content/a" and disk dir "/tmp/x" give folder "/content/a/x", and
   * "/tmp/x/f.xml" becomes "/content/a/x/f.xml".
   */
  public void copyDiskDirToServer(String parentNodePath, Session session, String diskDirPath, boolean overwrite) throws RepositoryException, IOException {
    if (!validateDirCopy(parentNodePath, session, diskDirPath)) {
      return;
    }
    File diskDirectory = new File(diskDirPath);
    String folderName = diskDirectory.getName();
    Node rootNode = createOrGetFolderNode(parentNodePath, folderName, session);
    // listFiles returns null on an I/O error, so this check stops the loop from dereferencing
    // null.
    if (rootNode == null || diskDirectory.listFiles() == null) {
      return;
    }
    for (File childFile : diskDirectory.listFiles()) {
      // Paths uses the platform separator, so on Windows the backslashes must become slashes to
      // form a valid repository path.
      String childNodePath = FilenameUtils.separatorsToUnix(Paths.get(rootNode.getPath(), childFile.getName()).toString());
      // Only files are removed or skipped; existing subdirectories are always entered, so their
      // contents merge under the same overwrite rule.
      if (overwrite && session.nodeExists(childNodePath) && childFile.isFile()) {
        Node node = session.getNode(childNodePath);
        node.remove();
      }
      else if (!overwrite && session.nodeExists(childNodePath) && childFile.isFile()) {
        continue;
      }
      copyFile(session, overwrite, rootNode, childFile);
    }
  }

  private void copyFile(Session session, boolean overwrite, Node rootNode, File childFile)
      throws IOException, RepositoryException {
    if (childFile.isFile()) {
      String content;
      try (InputStream is = new FileInputStream(childFile.getAbsolutePath())) {
        content = IOUtils.toString(is, "UTF-8");
      }
      String childNodePath = FilenameUtils.separatorsToUnix(Paths.get(rootNode.getPath(), childFile.getName()).toString());
      NodeUtils.createNTFile(session, childNodePath, content, true);
    }
    else if (childFile.isDirectory()) {
      // Recurses with this folder's node as the new parent, so each nested directory lands one
      // level deeper.
      copyDiskDirToServer(rootNode.getPath(), session, childFile.getAbsolutePath(), overwrite);
    }
  }

  private Node createOrGetFolderNode(String parentNodePath, String folderName, Session session) {
    try {
      // getOrAddNode reuses an existing child of that name, so repeated copies into the same
      // parent do not fail on the folder.
      return JcrUtils.getOrAddNode(session.getNode(parentNodePath), folderName, "sling:Folder");
    } catch (RepositoryException e) {
      log.error("Error while creating folder node", e);
      return null;
    }
  }

  private boolean validateDirCopy(String parentNodePath, Session session, String diskDirPath) {
    try {
      if (StringUtils.isBlank(parentNodePath) || StringUtils.isBlank(diskDirPath) || !session.nodeExists(parentNodePath)) {
        return false;
      }
      File diskDirectory = new File(diskDirPath);
      if (!diskDirectory.exists() || !diskDirectory.isDirectory()) {
        return false;
      }
    } catch (RepositoryException e) {
      log.error("Error while validating directory copy", e);
      return false;
    }
    return true;
  }
}
