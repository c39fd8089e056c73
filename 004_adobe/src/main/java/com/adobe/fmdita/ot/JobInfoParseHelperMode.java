package com.adobe.fmdita.ot;

/** Where the job file parser is: outside, inside a property element or inside the files element. */
public enum JobInfoParseHelperMode {
	/**
	 * NONE holds between elements. The parser tracks exactly one of these modes at a time.
	 */
	NONE, PROPERTY_NODE, FILES_NODE
}
