/*
 * Holds the id of a bulk activation job and its progress-tracking value; each setter returns this
 * so both can be set in one chained expression.
 */
package com.adobe.aem.guides.service.bulkactivation.dto;

public class BulkActivationResponseDto {

	private String jobid;
	private String trackProgress;

	public String getJobid() {
		return jobid;
	}

	public BulkActivationResponseDto setJobid(String jobid) {
		this.jobid = jobid;
		return this;
	}

	public String getTrackProgress() {
		return trackProgress;
	}

	public BulkActivationResponseDto setTrackProgress(String trackProgress) {
		this.trackProgress = trackProgress;
		return this;
	}

}
