package com.adobe.fmdita.xmleditor.dto;

/**
 * Answer to a bulk metadata update request: the job started, or why none was.
 */
public class BulkMetadataJobStatusResponseDTO {

	private String status;
	/**
	 * jobID is set when a job started. errorMessage says why none was.
	 */
	private String jobID;
	private String errorMessage;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
