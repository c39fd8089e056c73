package com.adobe.fmdita.dita.replace;

/** The outcome of a replace in one file: an error or "NOVERSION" in result, blank when fine. */
public class ReplaceAllFileResultDao {
	public String path;
	/**
	 * Blank means success until it is set.
	 */
	public String result = "";
	public int noOfOccurencesReplaced = 0;
}
