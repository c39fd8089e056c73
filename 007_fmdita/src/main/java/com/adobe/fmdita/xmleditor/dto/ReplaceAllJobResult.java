package com.adobe.fmdita.xmleditor.dto;

/**
 * State of a replace-all job: the path it works on, its id, its log file and its status; all
 * empty when no such job exists.
 */
public class ReplaceAllJobResult {

	private String path;
	private String jobId;
	private String logFilePath;
	private String status;

	/**
	 * Stands for no such job: every field stays null.
	 */
	public ReplaceAllJobResult() {
	}

	public ReplaceAllJobResult(String path, String jobId, String logFilePath, String status) {
		this.path = path;
		this.jobId = jobId;
		this.logFilePath = logFilePath;
		this.status = status;
	}

	public String getPath() {
		return path;
	}

	public String getJobId() {
		return jobId;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public String getStatus() {
		return status;
	}
}
