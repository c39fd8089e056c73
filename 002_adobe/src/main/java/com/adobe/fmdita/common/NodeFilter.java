package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Tells the dependency traversal whether a reference is followed.
 */
public interface NodeFilter {

	/** @return true to follow the reference at path */
	boolean filter(Session session, String path) throws RepositoryException;
}
