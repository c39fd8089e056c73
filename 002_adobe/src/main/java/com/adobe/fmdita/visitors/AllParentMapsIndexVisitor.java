/*
 * Maintains the all-parent-maps index of one referenced resource by supplying the multi-valued
 * guidesParentMaps property that the inherited visit method reads, changes and writes back. When
 * the reference still resolves to a node, the property lives on its jcr:content child and is
 * created empty if absent. Otherwise the index property is fetched or created in the b-tree store
 * of ReferenceManagement, keyed by the resource identifier. For ADD_IF_PRESENT, the parent
 * references of each back-reference come from the injected reader.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.dita.replace.AllParentMapsIndexReader;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class AllParentMapsIndexVisitor extends ParentMapsIndexVisitor {

  /**
   * Source of the full ancestor-map set for a reference, used only by getParentReferences.
   */
  private final AllParentMapsIndexReader allParentMapsIndexReader;

  public AllParentMapsIndexVisitor(
      final Set<String> parentMapUuids,
      final ParentMapsIndexVisitor.Operation operation,
      final AllParentMapsIndexReader allParentMapsIndexReader) {
    super(parentMapUuids, operation);
    this.allParentMapsIndexReader = allParentMapsIndexReader;
  }

  @Override
  public Property getParentMapsProperty(final Session session, final Reference reference)
      throws RepositoryException, ApplicationException {
    Node refResource = reference.getNode(session);
    Property property;
    if (refResource == null) { // resource has been deleted, update the index in the btree
      property = getOrCreateParentMapsPropertyFromBTree(reference, session);
    } else {
      final Node jcrContentNode = refResource.getNode("jcr:content");
      if (jcrContentNode.hasProperty("guidesParentMaps")) {
        property = jcrContentNode.getProperty("guidesParentMaps");
      } else {
        // An empty array creates a multi-valued property, so the base visit reads zero values and
        // can later store an array of any length.
        property = jcrContentNode.setProperty("guidesParentMaps", new Value[0]);
      }
    }
    return property;
  }

  @Override
  public Set<String> getParentReferences(final Reference path, final Session session) {
    return allParentMapsIndexReader.getParentReferences(path, session);
  }

  @VisibleForTesting
  Property getOrCreateParentMapsPropertyFromBTree(final Reference ref, final Session session)
      throws RepositoryException, ApplicationException {
    // getIdentifier throws ApplicationException when the reference yields no resource path, so no
    // b-tree property is created for it.
    final String identifier = getIdentifier(ref, session);
    return ReferenceManagement.getOrCreateParentMapsPropertyFromBTree(identifier, session);
  }
}
