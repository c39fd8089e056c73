package com.adobe.fmdita.uuid.concrete;

/** A file an import could not create, and why. */
public class FileImportItemError {
	public String path;
	public String reason;

	/**
	 * Both values are stored as given, without checks.
	 */
	public FileImportItemError(String path, String reason) {
		this.path = path;
		this.reason = reason;
	}
}
