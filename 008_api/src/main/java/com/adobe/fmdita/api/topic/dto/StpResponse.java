/*
 * Carries the outcome of an output generation as six values copied from a GenerateOutputDto when
 * constructed, then exposed only through getters, with no setters to change them.
 */
package com.adobe.fmdita.api.topic.dto;

import com.adobe.fmdita.rest.dto.GenerateOutputDto;

public class StpResponse {
	private long startTime;
	private String errorMessage;
	private boolean success;
	private int statusCode;
	private String generationID;
	private String outputName;
	
	/**
	 * The dto must be non-null; its values are read once here, so later changes to the dto do not
	 * appear in this response.
	 */
	public StpResponse(GenerateOutputDto dto) {
		this.success = dto.getSuccess();
		this.startTime = dto.getStartTime();
		this.errorMessage = dto.getErrorMessage();
		this.statusCode = dto.getStatusCode();
		this.generationID = dto.getGenerationId();
		this.outputName = dto.getOutputName();
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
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
