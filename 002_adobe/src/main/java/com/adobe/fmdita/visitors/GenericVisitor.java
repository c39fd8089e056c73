package com.adobe.fmdita.visitors;

import javax.jcr.Session;

/**
 * Visitor interface for object structures.
 *
 * @param <T> type of input object
 */
public interface GenericVisitor<T> {
  /**
   * Visits the given object.
   *
   * @param obj the object to visit
   * @param uow the JCR session
   */
  public void visit(T obj, Session uow);

  /**
   * Variant that also takes a base URL; implementations may refuse it.
   */
  public void visit(T obj, Session uow, String baseUrl);

  public String getJSON();
}
