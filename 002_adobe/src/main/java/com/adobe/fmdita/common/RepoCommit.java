/*
 * Callback that performs repository work and returns its result, allowed to throw
 * RepositoryException.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

public interface RepoCommit<T extends Object> {
	public T commit() throws RepositoryException;
}
