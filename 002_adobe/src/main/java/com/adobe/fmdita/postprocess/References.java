package com.adobe.fmdita.postprocess;

/** The links coming into a document (inrefs) and going out of it (outrefs). */
public class References {
	/**
	 * Both start empty, so a result with no links needs no null checks.
	 */
	public Reference[] inrefs = new Reference[0];
	public Reference[] outrefs = new Reference[0];
}
