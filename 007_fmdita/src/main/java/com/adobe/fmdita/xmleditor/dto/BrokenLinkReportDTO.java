/*
 * A mutable report row with no logic of its own: the strings start null and checkedOut starts
 * false, and each getter returns what its setter last stored.
 */
package com.adobe.fmdita.xmleditor.dto;

/**
 * One broken link of the report: the file holding it, the element and attribute, and the target
 * that could not be resolved.
 */
public class BrokenLinkReportDTO {

	/**
	 * This is the target that failed to resolve, as distinct from filePath, which is the file
	 * holding the link.
	 */
	private String brokenLinkPath;
	private String brokenElement;
	/**
	 * This is free text rather than an enum, so any string is kept as given.
	 */
	private String brokenReferenceType;
	private String filePath;
	private String fileType;
	private String title;
	/**
	 * This is the lock state of the file holding the link, and checkedOutBy stays null unless set,
	 * even when this is true.
	 */
	private boolean checkedOut;
	private String checkedOutBy;

	public String getBrokenLinkPath() {
		return brokenLinkPath;
	}

	public void setBrokenLinkPath(String brokenLinkPath) {
		this.brokenLinkPath = brokenLinkPath;
	}

	public String getBrokenElement() {
		return brokenElement;
	}

	public void setBrokenElement(String brokenElement) {
		this.brokenElement = brokenElement;
	}

	public String getBrokenReferenceType() {
		return brokenReferenceType;
	}

	public void setBrokenReferenceType(String brokenReferenceType) {
		this.brokenReferenceType = brokenReferenceType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isCheckedOut() {
		return checkedOut;
	}

	public void setCheckedOut(boolean checkedOut) {
		this.checkedOut = checkedOut;
	}

	public String getCheckedOutBy() {
		return checkedOutBy;
	}

	public void setCheckedOutBy(String checkedOutBy) {
		this.checkedOutBy = checkedOutBy;
	}
}
