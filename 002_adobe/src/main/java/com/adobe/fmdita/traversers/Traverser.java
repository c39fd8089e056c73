package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.Visitor;

/** Walks a set of repository paths, handing each to the visitor. */
public interface Traverser {

	/**
	 * Failures from the repository or the visitor reach the caller.
	 */
	void traverse(Visitor v) throws Exception;
}
