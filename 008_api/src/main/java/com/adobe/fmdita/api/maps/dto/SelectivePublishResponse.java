/*
 * The constructor copies six values out of the output service's DTO once. After that only success
 * and message can change, through their setters, and the rest stay fixed.
 */
package com.adobe.fmdita.api.maps.dto;

import com.adobe.fmdita.rest.dto.GenerateOutputDto;

/**
 * Answer of a selective publish: a copy of the output service's answer, whose success and message the caller
 * may still change.
 */
public class SelectivePublishResponse {
	private long startTime;
	private String message;
	private boolean success;
	private int statusCode;
	private String generationID;
	private String outputName;

	/**
	 * dto must not be null, and since each value is read only here, later changes to dto are not
	 * seen.
	 */
	public SelectivePublishResponse(GenerateOutputDto dto) {
		this.success = dto.getSuccess();
		this.startTime = dto.getStartTime();
		// The service's error text becomes the general message, which the caller may replace.
		this.message = dto.getErrorMessage();
		this.statusCode = dto.getStatusCode();
		this.generationID = dto.getGenerationId();
		this.outputName = dto.getOutputName();
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getGenerationID() {
		return generationID;
	}

	public String getOutputName() {
		return outputName;
	}
}
