/*
 * Holds the status, job id, error message and file path of an export job in final fields set once
 * by the constructor; the status is one of the six Status values.
 */
package com.adobe.fmdita.common;

public class ExportDitamapDto
{
    private final Status status;
    private final String jobId;
    private final String errorMessage;
    private final String filePath;

    public enum Status
    {
        STARTED, FAILED, INPROGRESS, SUCCEED, MISSING, DELETED
    }

    public ExportDitamapDto(final Status status, final String jobId, final String errorMessage, final String filePath)
    {
        this.status = status;
        this.jobId = jobId;
        this.errorMessage = errorMessage;
        this.filePath = filePath;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getJobId()
    {
        return jobId;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
