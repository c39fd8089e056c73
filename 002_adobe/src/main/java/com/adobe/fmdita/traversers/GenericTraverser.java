package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.GenericVisitor;

/** Walks a set of objects, handing each to the visitor. */
public interface GenericTraverser<T> {

	/**
	 * Declares no checked exception, so implementations must handle repository failures
	 * themselves.
	 */
	void traverse(GenericVisitor<T> v);
}
