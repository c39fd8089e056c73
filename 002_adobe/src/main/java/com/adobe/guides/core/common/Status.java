package com.adobe.guides.core.common;

/**
 * State of a background process, as stored and reported by name.
 */
public enum Status {
	/**
	 * Renaming a constant changes the name that is stored and reported.
	 */
	STARTED, EXECUTING, SUCCESS, FINISHED, FAILED, CANCELLED
}
