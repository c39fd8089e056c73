/*
 * Pairs the files that succeeded with those that failed after a broken-link update; both lists are
 * stored as passed, with no setters.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.io.Serializable;
import java.util.List;

public class BrokenLinkUpdateResultDTO implements Serializable {

	private List<SuccessfulFilesDTO> successfulFiles;
	private List<FailedFilesDTO> failedFiles;

	public BrokenLinkUpdateResultDTO(List<SuccessfulFilesDTO> successfulFiles, List<FailedFilesDTO> failedFilesDTOS) {
		this.successfulFiles = successfulFiles;
		this.failedFiles = failedFilesDTOS;
	}

	public List<SuccessfulFilesDTO> getSuccessfulFiles() {
		return successfulFiles;
	}
	
	public List<FailedFilesDTO> getFailedFiles() {
		return failedFiles;
	}
}
