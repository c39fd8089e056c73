/*
 * Immutable snapshot of an indexing job, holding its status, job id and message; the service
 * builds it and the servlet writes it out as JSON, where a null message is omitted.
 */
package com.adobe.fmdita.update.replace;

public class ParentMapsIndexUpgradeDto {
    public enum Status {
        STARTED, FAILED, IN_PROGRESS, SUCCEEDED;
    }

    private final Status status;

    private final String jobId;

    private final String message;

    public ParentMapsIndexUpgradeDto(Status status, String jobId, String message) {
        this.status = status;
        this.jobId = jobId;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getJobId() {
        return jobId;
    }

    public String getMessage() {
        return message;
    }
}
