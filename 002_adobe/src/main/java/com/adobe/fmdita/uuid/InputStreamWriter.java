package com.adobe.fmdita.uuid;

import java.io.InputStream;

import javax.jcr.RepositoryException;

/** Writes the content of a resource; commit saves it. */
public interface InputStreamWriter {

	/**
	 * Nothing is saved until commit is called.
	 */
	void write(InputStream stream) throws RepositoryException;

	void commit() throws RepositoryException;
}
