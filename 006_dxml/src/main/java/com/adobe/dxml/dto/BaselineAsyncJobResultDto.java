/*
 * Carries the outcome of an asynchronous baseline creation job: its status, job id, file and
 * source paths, job type, user, baseline name, selector settings and error details. The
 * three-argument constructor and setStatus set the Status value and its name string jobStatus
 * together, so reading either gives the same state unless setJobStatus is called alone. The
 * Status, the Baseline and the duplicate flag are transient. Serialization that honors that
 * modifier therefore carries only the string fields and the two nested DTOs.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.util.BaselineNotificationUtils.Status;
import com.adobe.fmdita.baselines.Baseline;

/**
 * Wrapper class to return result of Baseline Async Creation Job
 */
public class BaselineAsyncJobResultDto {

    /**
     * Transient, so jobStatus holds its name to keep the state across serialization.
     */
    private transient Status status;
    private String jobStatus;
    private String jobId;
    private BaselineJobErrorDetailsDto errorDetails;
    private String filePath;
    private String baselineJobType;
    private String userId;
    private String sourcePath;

    private String baselineName;
    private BaselineCreationInfoDto baselineCreationSelector;

    // Internal Use Only
    private transient Baseline baseline;

    private transient boolean isDuplicate;

    /**
     * Leaves every field null or false, including baselineName, which the other constructor sets
     * to an empty string.
     */
    public BaselineAsyncJobResultDto() {

    }

    public BaselineAsyncJobResultDto(Status status, String jobId, String filePath) {
        this.status = status;
        this.jobId = jobId;
        this.filePath = filePath;
        this.baselineName = "";

        // A null status gives a null jobStatus instead of a NullPointerException from name().
        if (status != null) {
            this.jobStatus = status.name();
        } else {
            this.jobStatus = null;
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Replaces both fields, so jobStatus matches the new value's name, or is null when status is
     * null.
     */
    public void setStatus(Status status) {
        this.status = status;
        if (status != null) {
            this.jobStatus = status.name();
        } else {
            this.jobStatus = null;
        }
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    /**
     * Changes only the string; status keeps its earlier value, so the two can differ after this
     * call.
     */
    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getBaselineJobType() {
        return baselineJobType;
    }

    public void setBaselineJobType(final String baselineJobType) {
        this.baselineJobType = baselineJobType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BaselineCreationInfoDto getBaselineCreationSelector() {
        return baselineCreationSelector;
    }

    public void setBaselineCreationSelector(BaselineCreationInfoDto baselineCreationSelector) {
        this.baselineCreationSelector = baselineCreationSelector;
    }

    public BaselineJobErrorDetailsDto getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(BaselineJobErrorDetailsDto errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(final String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public Baseline getBaseline() {
        return baseline;
    }

    public void setBaseline(Baseline baseline) {
        this.baseline = baseline;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(boolean duplicate) {
        isDuplicate = duplicate;
    }
}
