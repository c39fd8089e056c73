/*
 * Immutable answer to a job creation or status lookup, holding the status, the job ID and,
 * depending on status, an error message or the parsed report. The fields that do not apply to the
 * status are left null.
 */
package com.adobe.fmdita.query.dto;

public class ReferenceQueryJobDto {
	
	private final Status status;
	private final String jobId;
	private final String errorMessage;
	private final ReferenceInformation referenceInformation;
	
	/**
	 * STARTED comes from createReferenceJob. INPROGRESS, FAILED, SUCCEED and MISSING come from
	 * getReferenceJobStatus's mapping of Sling job states.
	 */
	public enum Status {
		STARTED, FAILED, INPROGRESS, SUCCEED, MISSING, DELETED
	}
	
	public ReferenceQueryJobDto(Status status, String jobId, String errorMessage, ReferenceInformation
			referenceInformation) {
		this.status = status;
		this.jobId = jobId;
		this.errorMessage = errorMessage;
		this.referenceInformation = referenceInformation;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	public ReferenceInformation getReferenceInformation() {
		return referenceInformation;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
