package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * State of a bulk metadata update job and, once it is done, the files it updated and those it
 * could not.
 */
public class BulkMetaDataJobResultDTO {

	/**
	 * Only status and message can be changed after construction.
	 */
	private String status;
	private String message;
	private List<SuccessfulFilesDTO> successfulFiles;
	private List<FailedFilesDTO> failedFiles;

	/**
	 * Leaves both file lists null. They have no setters, so only the other constructor fills them.
	 */
	public BulkMetaDataJobResultDTO() {
	}

	public BulkMetaDataJobResultDTO(List<SuccessfulFilesDTO> successfulFiles, List<FailedFilesDTO> failedFiles) {
		this.successfulFiles = successfulFiles;
		this.failedFiles = failedFiles;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SuccessfulFilesDTO> getSuccessfulFiles() {
		return successfulFiles;
	}

	public List<FailedFilesDTO> getFailedFiles() {
		return failedFiles;
	}
}
