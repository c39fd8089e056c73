package com.adobe.fmdita.output.helpers;

/** How text goes into a property that already exists: kept, replaced, or appended as another value. */
public enum PropertyMode {
	/**
	 * Read from the mode attribute by name in any case. Empty gives KEEP, and other text fails the
	 * parse.
	 */
	KEEP, REPLACE, APPEND
}
