/*
 * Maintains the direct-parent-maps index of a referenced resource through the inherited visit,
 * using the multi-valued guidesDirectParentMaps property. A resolvable reference keeps this
 * property on its jcr:content node, created empty when missing. An unresolvable one falls back to
 * the b-tree property of ReferenceManagement, keyed by its identifier. For ADD_IF_PRESENT,
 * back-references are narrowed to ditamap or bookmap files, and their parents come from the
 * injected direct-parent reader.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexReader;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class DirectParentMapsIndexVisitor extends ParentMapsIndexVisitor {

  /**
   * Gives only the immediate parent maps of a reference, unlike the all-parent-maps reader.
   */
  private final DirectParentMapsIndexReader directParentMapsIndexReader;

  public DirectParentMapsIndexVisitor(
      final Set<String> parentMapUuids,
      final ParentMapsIndexVisitor.Operation operation,
      final DirectParentMapsIndexReader directParentMapsIndexReader) {
    super(parentMapUuids, operation);
    this.directParentMapsIndexReader = directParentMapsIndexReader;
  }

  @Override
  public Property getParentMapsProperty(final Session session, final Reference reference)
      throws RepositoryException, ApplicationException {
    Node refResource = reference.getNode(session);
    Property property;
    if (refResource == null) { // resource has been deleted, update the index in the btree
      // The b-tree fallback needs an identifier that getIdentifier can derive without the node,
      // and it throws when there is none.
      property = getOrCreateDirectParentMapsPropertyFromBTree(reference, session);
    } else {
      final Node jcrContentNode = refResource.getNode("jcr:content");
      if (jcrContentNode.hasProperty("guidesDirectParentMaps")) {
        property = jcrContentNode.getProperty("guidesDirectParentMaps");
      } else {
        // Creating the property as an empty array lets the base visit start from an empty set and
        // write any number of values back.
        property = jcrContentNode.setProperty("guidesDirectParentMaps", new Value[0]);
      }
    }
    return property;
  }

  @Override
  public List<Reference> getResolvedBackRefs(
      final Reference reference, final Session session)
      throws ApplicationException, RepositoryException {
    // The filter checks the path without its hash fragment. For example, back-references a.dita
    // and b.ditamap#x leave only b.ditamap#x, so topics never count as direct parent maps in
    // ADD_IF_PRESENT.
    return super.getResolvedBackRefs(reference, session).stream()
        .filter(ref -> FileUtils.isDitamapOrBookmapExtension(ref.extractNonHash()))
        .collect(Collectors.toList());
  }

  @Override
  public Set<String> getParentReferences(final Reference path, final Session session) {
    return directParentMapsIndexReader.getParentReferences(path, session);
  }

  @VisibleForTesting
  Property getOrCreateDirectParentMapsPropertyFromBTree(final Reference ref, final Session session)
      throws RepositoryException, ApplicationException {
    // Conversion to a UUID path happens in getIdentifier when the environment uses UUIDs.
    final String identifier = getIdentifier(ref, session);
    return ReferenceManagement.getOrCreateDirectParentMapsPropertyFromBTree(identifier, session);
  }
}
