/*
 * Base for visitors that rewrite one multi-valued parent-map property of each visited reference.
 * visit gets the property from the subclass, loads its strings into a set and applies the
 * configured Operation with the fixed set of map identifiers. It then writes the set back as JCR
 * values and saves the session. Subclasses choose which property is used and where parent
 * references come from. One instance keeps a visit counter across calls, so it is meant to be
 * reused for a whole run.
 */
package com.adobe.fmdita.visitors;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.MethodNotAllowedException;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParentMapsIndexVisitor implements GenericVisitor<Reference> {

  /**
   * The session is saved whenever the visit count reaches a multiple of this value, for example
   * after the 100th and the 200th visit.
   */
  private static final Integer BATCH_SIZE = 100;
  /**
   * Map identifiers that are added, removed or conditionally added on every visit. The same set is
   * used for every reference.
   */
  private final Set<String> parentMapUuids;
  /**
   * Counts the visits whose property was written, and only drives the batch save.
   */
  private int index;
  private final Operation operation;

  /**
   * ADD unions the identifiers into the property and REMOVE subtracts them. ADD_IF_PRESENT adds
   * only those identifiers that also appear among the back-references of the reference or their
   * parents.
   */
  public enum Operation {
    ADD,
    REMOVE,
    ADD_IF_PRESENT
  }

  private static final Logger logger =
      LoggerFactory.getLogger(ParentMapsIndexVisitor.class);

  public ParentMapsIndexVisitor(
      final Set<String> parentMapUuids,
      final Operation operation) {
    this.parentMapUuids = parentMapUuids;
    this.operation = operation;
    index = 0;
  }

  @Override
  public void visit(final Reference path, final Session session, final String base) {
    throw new MethodNotAllowedException("Method not implemented");
  }

  @Override
  public void visit(final Reference reference, final Session session) {
    try {
      final Property property = getParentMapsProperty(session, reference);
      // Loading the values into a set drops duplicates, so each identifier is stored once after
      // the rewrite.
      final Set<String> parentMaps = new HashSet<>();
      for (final Value value : property.getValues()) {
        parentMaps.add(value.getString());
      }
      switch (operation) {
        case ADD:
          parentMaps.addAll(parentMapUuids);
          break;
        case REMOVE:
          parentMaps.removeAll(parentMapUuids);
          break;
        case ADD_IF_PRESENT:
          final List<Reference> backRefs = getResolvedBackRefs(reference, session);
          final Set<String> parentMapsPresent =
              backRefs.stream()
                  .flatMap(
                      backRef -> {
                        // Each back-reference contributes its own parents plus its own resource
                        // path.
                        final Set<String> parentReferences = getParentReferences(backRef, session);
                        parentReferences.add(backRef.getResourcePath());
                        return parentReferences.stream();
                      })
                  .collect(Collectors.toSet());
          final Set<String> parentMapsToAdd = new HashSet<>(parentMapUuids);
          // Example: the identifiers are {M1, M2}, and topic T has one back-reference whose
          // parents are {M1}. parentMapsPresent is {M1, T}, the intersection is {M1}, and so only
          // M1 is added.
          parentMapsToAdd.retainAll(parentMapsPresent);
          parentMaps.addAll(parentMapsToAdd);
          break;
        default:
          break;
      }

      final Value[] resultValues = convertToValues(parentMaps, session);
      // The whole property is replaced with the new set rather than changed value by value.
      property.setValue(resultValues);

      index++;
      if (index % BATCH_SIZE == 0) {
        session.save();
      }
    } catch (Exception e) {
      logger.warn("Failed to visit path", e);
    } finally {
      try {
        // This save runs after every visit, whether or not it failed.
        session.save();
      } catch (Exception e) {
        logger.warn("Failed to save session", e);
      }
    }
  }

  private Value[] convertToValues(final Set<String> parentMaps, final Session session) throws RepositoryException {
    // The value order follows the set's iteration order.
    final Value[] values = new Value[parentMaps.size()];
    int i = 0;
    for (final String parentMap : parentMaps) {
      values[i] = JcrUtil.createValue(parentMap, session);
      i++;
    }
    return values;
  }

  @Override
  public String getJSON() {
    return null;
  }

  public abstract Property getParentMapsProperty(final Session session, final Reference reference)
      throws RepositoryException, ApplicationException;

  public List<Reference> getResolvedBackRefs(
      final Reference reference, final Session session)
      throws ApplicationException, RepositoryException {
    return ReferenceManagement.getBackwardReferences(reference, session);
  }

  protected String getIdentifier(final Reference reference, final Session session)
      throws ApplicationException {
    Reference uuidRef = reference;
    // In UUID mode the reference is first converted through the session's UuidConverter, so the
    // returned path is its UUID form.
    if (Environment.isUUID()) {
      final UuidConverter uuidConverter = UuidConverter.getinstance(session);
      uuidRef = reference.accept(uuidConverter);
    }
    if (uuidRef != null && uuidRef.getResourcePath() != null) {
      return uuidRef.getResourcePath();
    } else {
      // A reference that converts to null or has no resource path is treated as a non-asset and
      // rejected.
      throw new ApplicationException(String.format("Skipping reference as it is not an asset: %s",
          reference.getSource()));
    }
  }

  public abstract Set<String> getParentReferences(final Reference path, final Session session);
}
