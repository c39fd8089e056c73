/*
 * Mutable holder for one file of an import: its path, content stream, mime type and
 * ignoreIfPresent flag, all set by the constructor. fileTitle stays null unless it is assigned.
 */
package com.adobe.fmdita.uuid.concrete;

import java.io.InputStream;

/** A file to be created by an import. */
public class FileImportItem {
	public String path;
	public InputStream inputStream;
	public String mimeType;
	public boolean ignoreIfPresent;
	public String fileTitle;

	public FileImportItem(String path, InputStream inputStream, String mimeType, boolean ignoreIfPresent) {
		this.path = path;
		this.inputStream = inputStream;
		this.mimeType = mimeType;
		this.ignoreIfPresent = ignoreIfPresent;
	}
}
