/*
 * Reply about an apply-presets job, built by chaining: each setter stores its value and returns
 * this, e.g. new ApplyPresetResponseDto().setJobId(id).setStatus(s).setMessage(m).
 */
package com.adobe.fmdita.rest.folderprofiles.dto;

/**
 * State of an apply-presets job: its id, status and a message.
 */
public class ApplyPresetResponseDto {
    private String jobId;
    /**
     * Free text; nothing here limits it to a fixed set of values.
     */
    private String status;
    private String message;

    public String getJobId() {
        return jobId;
    }

    public ApplyPresetResponseDto setJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public ApplyPresetResponseDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ApplyPresetResponseDto setMessage(String message) {
        this.message = message;
        return this;
    }
}
