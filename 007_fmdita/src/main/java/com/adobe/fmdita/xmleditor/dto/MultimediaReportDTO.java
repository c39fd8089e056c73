/*
 * A flat report row whose fields are set one by one and stay null, or false, until then; nothing
 * is derived or checked.
 */
package com.adobe.fmdita.xmleditor.dto;

/**
 * One row of the multimedia report: a media file of a map and one file of the map that refers to
 * it.
 */
public class MultimediaReportDTO {

	private String filePath;
	private String fileName;
	private String type;
	private String uuid;
	/**
	 * The parent fields describe the referring file, while filePath, fileName and uuid describe
	 * the media file.
	 */
	private String parentPath;
	private String parentTitle;
	/**
	 * This is true when the parent's reference is direct, and since it defaults to false an unset
	 * row reads as indirect.
	 */
	private boolean parentDirectReferenceType;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getParentTitle() {
		return parentTitle;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	public boolean isParentDirectReferenceType() {
		return parentDirectReferenceType;
	}

	public void setParentDirectReferenceType(boolean parentDirectReferenceType) {
		this.parentDirectReferenceType = parentDirectReferenceType;
	}
}
