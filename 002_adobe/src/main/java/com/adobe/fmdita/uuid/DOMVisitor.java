package com.adobe.fmdita.uuid;

import com.adobe.guides.core.exception.ApplicationException;

import org.w3c.dom.Element;

/** Visits the linking elements of a document; wcPath is the document's path, enc its encoding. */
public interface DOMVisitor {

	void visit(Element el, String wcPath, String enc) throws ApplicationException;

	/**
	 * The same, for an element read from the version at versionPath.
	 */
	void visit(Element el, String wcPath, String enc, String versionPath) throws ApplicationException;
}
