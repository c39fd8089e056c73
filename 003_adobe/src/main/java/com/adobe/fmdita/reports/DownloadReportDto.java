/*
 * Carries the outcome of a CSV report download job: its Status, its job id, and either an error
 * message or the generated file path.
 */
package com.adobe.fmdita.reports;

/**
 * Status of a report download. It stores download status, jobId,
 * errorMessage(if any) and file path.
 */
public class DownloadReportDto {

    public enum Status {
        STARTED, FAILED, INPROGRESS, SUCCEED, MISSING
    }

    private final Status status;
    private final String jobId;
    private final String errorMessage;
    private final String successMessage;
    private final String filePath;

    public DownloadReportDto(Status status, String jobId, String errorMessage, String filePath) {
        this.status = status;
        this.jobId = jobId;
        this.errorMessage = errorMessage;
        this.filePath = filePath;
        // successMessage always equals filePath, and no getter reads either value.
        this.successMessage = filePath;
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
}
