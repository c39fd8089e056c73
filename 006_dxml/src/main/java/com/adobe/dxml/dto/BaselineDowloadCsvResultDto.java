/*
 * Reports the outcome of a baseline CSV download: the baseline and source path, or the job, behind
 * the output path, and whether it succeeded.
 */
package com.adobe.dxml.dto;

public class BaselineDowloadCsvResultDto {

    private String baselineName;
    private String sourcePath;
    private boolean isSuccess;
    private String jobId;
    private String outputPath;

    /**
     * Leaves every string null and isSuccess false.
     */
    public BaselineDowloadCsvResultDto() {
    }

    /**
     * Builds a result named by baseline; jobId is set to an empty string instead of null.
     */
    public BaselineDowloadCsvResultDto(String baselineName, String sourcePath, String outputPath, boolean isSuccess) {
        this.baselineName = baselineName;
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.jobId = "";
        this.isSuccess = isSuccess;

    }

    /**
     * Builds a result named by job; baselineName and sourcePath become empty strings, so this
     * constructor never leaves null in them.
     */
    public BaselineDowloadCsvResultDto(String jobId, String outputPath, boolean isSuccess) {
        this.baselineName = "";
        this.sourcePath = "";
        this.outputPath = outputPath;
        this.jobId = jobId;
        this.isSuccess = isSuccess;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

}
