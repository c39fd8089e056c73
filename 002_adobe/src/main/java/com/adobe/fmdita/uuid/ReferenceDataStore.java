package com.adobe.fmdita.uuid;

import java.util.List;

/** Keeps the links of documents, by the reference of the document. */
public interface ReferenceDataStore {

	void setReferences(Reference ref, DitaLinks links) throws Exception;

	/**
	 * Any failure comes through as a plain Exception.
	 */
	DitaLinks getReferences(Reference ref) throws Exception;

	List<DitaLink> getForwardReferences(Reference ref) throws Exception;

	List<DitaLink> getBackwardReferences(Reference ref) throws Exception;
}
