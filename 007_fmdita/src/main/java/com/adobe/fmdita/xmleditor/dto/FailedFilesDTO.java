/*
 * Extends the successful-file record with an error reason, exposed as a public field, a getter and
 * a chainable setter.
 */
package com.adobe.fmdita.xmleditor.dto;

public class FailedFilesDTO extends SuccessfulFilesDTO {

	public String errorReason;

	public FailedFilesDTO(String title, String fileName, String filePath, String errorReason) {
		super(title, fileName, filePath);
		this.errorReason = errorReason;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public FailedFilesDTO setErrorReason(String errorReason) {
		this.errorReason = errorReason;
		return this;
	}
}
