package com.adobe.fmdita.dita.replace;

/** A file in which the text was found. */
public class FindResult {
	/**
	 * Repository path of the matching DITA file.
	 */
	public String path;

	public FindResult(String path) {
		this.path = path;
	}
}
