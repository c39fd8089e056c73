package com.adobe.fmdita.uuid;

import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.RepositoryException;

/** Keeps the links of documents in the repository, by the UUID of the document. */
public interface ReferenceStore {

	/**
	 * Replaces what is kept for the document's UUID.
	 */
	void setReferences(Reference ref, DitaLinks links) throws ApplicationException, RepositoryException;

	/** Throws when nothing is kept for the reference. */
	DitaLinks getReferences(Reference ref) throws ApplicationException, RepositoryException;
}
