package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Called by the dependency traversal for each reference it meets.
 */
public interface NodeVisitor {

	/**
	 * @param parentPath path of the referencing file
	 * @param refPath resolved reference, or null when the file references nothing
	 */
	void visit(Session session, String parentPath, String refPath) throws RepositoryException;
}
