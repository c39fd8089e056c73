/*
 * Runs as a one-time script that moves version-reference entries from the V1 node tree at
 * /var/dxml/btree/version-references into a V2 BTree. upgradeVersionReferences checks the
 * environment, creates the V2 root if needed, then recursively ports and deletes V1 properties.
 * Each V1 value becomes a binary stored under its unescaped key. A V1 node is removed only when
 * all its properties and descendants were ported, so failed entries stay behind for a later run.
 */
package com.adobe.guides.service;

import com.adobe.dxml.common.executor.ExecutorJobType;
import com.adobe.dxml.common.executor.RunnableSynchronizedOTS;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionReferencesBtreeUpgradeOTS extends RunnableSynchronizedOTS {

  private final Logger logger = LoggerFactory.getLogger(VersionReferencesBtreeUpgradeOTS.class);
  /**
   * Static, so runs are serialized across every instance in this JVM, not just within one object.
   */
  private static final Object MUTEX = new Object();
  /**
   * Node-type properties exist on every node and are not reference entries, so they are skipped
   * and never removed.
   */
  private final Set<String> ignoredProperties =
      new HashSet<>(Arrays.asList("jcr:primaryType"));

  private long memoryUsageBeforeScript;

  public VersionReferencesBtreeUpgradeOTS(ResourceResolverFactory resourceResolverFactory) {
    this.resourceResolverFactory = resourceResolverFactory;
    this.executorJobType = ExecutorJobType.VERSION_REFERENCE_BTREE_UPGRADE;
    this.maxAllowedInstances = 1;
  }

  @Override
  protected boolean processScript(Session administrativeSession) {
    // Returns true only when the port reached its end without a repository error or an interrupt.
    synchronized (MUTEX) {
      return upgradeVersionReferences(administrativeSession);
    }
  }

  boolean upgradeVersionReferences(Session session) {
    logger.info("Starting porting of VersionReferenceCache from V1 to V2");
    try {
      // Only UUID environments are upgraded. Elsewhere the method returns false before touching
      // the repository.
      if (!Environment.isUUID()) {
        logger.info("Environment is non-uuid. Skipping version references upgrade!");
        return false;
      }

      // Used memory is total minus free. The logged difference can be negative if a garbage
      // collection ran in between.
      memoryUsageBeforeScript =
          Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      if (!session.nodeExists("/var/dxml/btree/version-references")) {
        logger.info("VersionReferenceCacheV1 not found. So skipping the upgrade step");
        return false;
      }
      Node oldVersionReferenceBtreeNode = session.getNode("/var/dxml/btree/version-references");
      Node varDxmlBtree = session.getNode("/var/dxml/btree");
      // The V2 root is created and saved first so getNewVersionRefBtree can read it with getNode.
      if(!varDxmlBtree.hasNode("version-references-v2")){
        varDxmlBtree.addNode("version-references-v2","nt:unstructured");
        sessionSaveWithRetries(session);
      }
      BTree newVersionReferencesBtree = getNewVersionRefBtree(session);
      portAllProperties(session, oldVersionReferenceBtreeNode, newVersionReferencesBtree);
      sessionSaveWithRetries(session);

      long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
          .freeMemory();
      logger.info("Memory increase is of : {} kB", ((afterUsedMem - memoryUsageBeforeScript) / 1024));
      logger.info("Completed porting of version references from V1 to V2");
      return true;
    } catch (RepositoryException ex) {
      logger.error("Exception while porting the version references", ex);
    } catch (InterruptedException e) {
      logger.error("Thread interrupted while porting the version references", e);
      Thread.currentThread().interrupt();
    }
    return false;
  }

  BTree getNewVersionRefBtree(Session session) throws RepositoryException {
    return new BTree(
        session.getNode("/var/dxml/btree/version-references-v2"));
  }

  // Moves every property below rootNode into the V2 btree; a node is removed only once all of it was ported
  private boolean portAllProperties(Session session, Node rootNode,
      BTree versionReferenceV2Btree) throws RepositoryException, InterruptedException {
    boolean isCompleted = true;
    NodeIterator children = rootNode.getNodes();
    while (children.hasNext()) {
      // The recursive call is on the left so it still runs after an earlier failure. With
      // isCompleted first, && would short-circuit and skip the remaining children.
      isCompleted = portAllProperties(session, children.nextNode(), versionReferenceV2Btree) && isCompleted;
    }
    PropertyIterator properties = rootNode.getProperties();
    while (properties.hasNext()) {
      Property property = properties.nextProperty();
      try {
        if (ignoredProperties.contains(property.getName())) {
          continue;
        }
        String versionRefString = property.getString();
        // Empty or whitespace-only values carry nothing to port, so the property is just deleted.
        if (StringUtils.isBlank(versionRefString)) {
          property.remove();
          continue;
        }
        String key = property.getName();
        // An existing V2 entry is kept and the V1 value is discarded, so re-running never
        // overwrites V2 data.
        if (doesVersionRefV2HasEntry(session, key)) {
          logger.warn(
              "version references V2 already has an entry while porting for key: {}. Continuing ........",
              key);
          property.remove();
          continue;
        }

        // The string is stored as a binary of its UTF-8 bytes. The stream is closed once the
        // binary is created.
        try (InputStream is = new ByteArrayInputStream(
            versionRefString.getBytes(StandardCharsets.UTF_8));) {
          ValueFactory valueFactory = session.getValueFactory();
          final Binary binary = valueFactory.createBinary(is);
          final Value propertyValue = valueFactory.createValue(binary);
          // The V1 property name is JCR-escaped. In a UUID environment it is unescaped first, so
          // "x%2Fy" is stored as "x/y".
          versionReferenceV2Btree.addProperty(
              unfixKey(key),
              propertyValue);
        }
        property.remove();
      } catch (Exception ex) {
        // Marks this node incomplete so neither it nor any ancestor is removed, keeping the failed
        // property for a retry.
        isCompleted = false;
        logger.error(
            "Unable to port version references from v1 to v2 for property : {}, continuing porting.....",
            property.getName(), ex);
      }
    }
    if (isCompleted) {
      rootNode.remove();
    }
    // sessionSaveWithRetries is called after every visited node, not once at the end.
    sessionSaveWithRetries(session);
    return isCompleted;
  }

  /**
   * Looks up the key the same way addProperty would store it: unescape, find the BTree node for
   * that key, then test for its fixKey form. A new BTree is built on each call.
   */
  private boolean doesVersionRefV2HasEntry(Session session, String key)
      throws RepositoryException, ApplicationException {
    BTree btree =
        new BTree(session.getNode("/var/dxml/btree/version-references-v2"));
    String v2Key = unfixKey(key);
    Node btreeNode = btree.getBTreeNodeForKey(v2Key);
    if (btreeNode.hasProperty(BTree.fixKey(v2Key))) {
      logger.debug("Already present in V2 Key : {}, value : {}", key,
          btreeNode.getProperty(BTree.fixKey(v2Key)).getString());
      logger.warn("Already present in V2 Key : {}", key);
    }
    return btreeNode.hasProperty(BTree.fixKey(v2Key));
  }

  /**
   * Text.unescapeIllegalJcrChars turns %XX escapes back into characters. In a non-UUID environment
   * the key is returned unchanged.
   */
  String unfixKey(String key) {
    if (Environment.isUUID()) {
      return Text.unescapeIllegalJcrChars(key);
    } else {
      return key;
    }
  }
}
