package com.adobe.fmdita.uuid;

import java.io.InputStream;

import javax.jcr.RepositoryException;

/** Gives the content of a resource. */
public interface InputStreamReader {

	/**
	 * The caller closes the stream, as CORAddUniqueId does with try-with-resources.
	 */
	InputStream read() throws RepositoryException;
}
