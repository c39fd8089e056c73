/*
 * Names a path and a direct flag for a bulk metadata diff; the flag defaults to false.
 */
package com.adobe.fmdita.xmleditor.dto;

public class BulkMetadataDiffInputDTO {
	private String path;
	private boolean isDirect;

	public String getPath() {
		return path;
	}

	public boolean getIsDirect() {
		return isDirect;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDirect(boolean direct) {
		isDirect = direct;
	}
}
