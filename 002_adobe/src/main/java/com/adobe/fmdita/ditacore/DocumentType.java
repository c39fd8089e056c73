package com.adobe.fmdita.ditacore;

/**
 * Kind of a DITA document, told by its root element.
 */
public enum DocumentType {
	/**
	 * There are only these two kinds, and none for any other root element.
	 */
	MAP, TOPIC
}
