/*
 * Describes the outcome of an asset operation as an AssetOperationStatus, an HTTP-style status
 * code, an optional file path, processed paths and active job ids. Each constructor derives the
 * status and code from a different input, so the one chosen decides which fields stay unset.
 */
package com.adobe.fmdita.xmleditor.dto;

public class AssetOperationDto {

	private AssetOperationStatus status;
	private int wcmApiStatus;
	private String filePath;
	private String[] processedPaths;
	private String[] activeJobs;

	public String[] getActiveJobs() {
		return activeJobs;
	}

	public void setActiveJobs(String[] activeJobs) {
		this.activeJobs = activeJobs;
	}

	public String[] getProcessedPaths() {
		return processedPaths;
	}

	public int getWcmApiStatus() {
		return wcmApiStatus;
	}

	public void setWcmApiStatus(int wcmApiStatus) {
		this.wcmApiStatus = wcmApiStatus;
	}

	public AssetOperationStatus getStatus() {
		return status;
	}

	public void setStatus(AssetOperationStatus status) {
		this.status = status;
	}

	/**
	 * Codes 200 to 299 give SUCCEED and 412 gives VALIDATION_ERROR; anything else, such as 404 or
	 * 500, gives FAILED.
	 */
	public AssetOperationDto(int apiStatus, String[] paths) {
		this.wcmApiStatus = apiStatus;
		if (apiStatus >= 200 && apiStatus < 300) {
			this.status = AssetOperationStatus.SUCCEED;
		} else if (apiStatus == 412) {
			this.status = AssetOperationStatus.VALIDATION_ERROR;
		} else {
			this.status = AssetOperationStatus.FAILED;
		}
		this.processedPaths = paths;
	}

	public AssetOperationDto(String[] paths) {
		this.status = AssetOperationStatus.SUCCEED;
		this.processedPaths = paths;
		this.wcmApiStatus = 200;
	}

	/**
	 * Only ACCEPTED sets a code, 202; any other status leaves the code at the int default of 0.
	 */
	public AssetOperationDto(AssetOperationStatus status, String[] jobIds) {
		this.status = status;
		this.activeJobs = jobIds;
		if (status == AssetOperationStatus.ACCEPTED) {
			this.wcmApiStatus = 202;
		}
	}

	/**
	 * Same result as the paths-only constructor, but also records the file path.
	 */
	public AssetOperationDto(String fileName, String[] processedPaths) {
		this.status = AssetOperationStatus.SUCCEED;
		this.wcmApiStatus = 200;
		this.filePath = fileName;
		this.processedPaths = processedPaths;
	}

	/**
	 * A refused deletion and a force-only deletion both report 412. When deletion is allowed
	 * without force, neither branch runs, so status stays null and the code stays 0.
	 */
	public AssetOperationDto(ValidateDeletionStatus status, String[] paths) {
		if (!status.deleteAllowed) {
			this.status = AssetOperationStatus.NOT_ALLOWED;
			this.wcmApiStatus = 412;
		} else if (status.useForceDelete) {
			this.status = AssetOperationStatus.FORCED_DELETION_ONLY;
			this.wcmApiStatus = 412;
		}
		this.processedPaths = paths;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
