package com.adobe.fmdita.xmleditor.dto;

/**
 * Result of a map creation: the editor link of the new map when it is made, or the job that makes
 * it and the job's state.
 */
public class CreateDitamapResponseDTO {

	/** State of a map creation job. */
	public enum Status {
		STARTED, INPROGRESS, SUCCEED, ERROR, MISSING;
	}

	/**
	 * No setters, so every field is set only through a constructor.
	 */
	private Status status;
	private String jobId;
	private String errorMessage;
	private String editPath;
	private String redirectPath;

	public CreateDitamapResponseDTO() {
	}

	/**
	 * For a map made at once, status, jobId and errorMessage stay null.
	 */
	public CreateDitamapResponseDTO(String editPath, String redirectPath) {
		this.editPath = editPath;
		this.redirectPath = redirectPath;
	}

	public CreateDitamapResponseDTO(Status status, String jobId, String errorMessage, String editPath,
			String redirectPath) {
		this.status = status;
		this.jobId = jobId;
		this.errorMessage = errorMessage;
		this.editPath = editPath;
		this.redirectPath = redirectPath;
	}

	public Status getStatus() {
		return status;
	}

	public String getJobId() {
		return jobId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getEditPath() {
		return editPath;
	}

	public String getRedirectPath() {
		return redirectPath;
	}
}
