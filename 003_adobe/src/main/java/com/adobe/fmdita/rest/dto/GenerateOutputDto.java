/*
 * Mutable result bean filled in step by step while an output generation starts; each field has a
 * plain getter and setter that store and return the value with no checks. A fresh instance reports
 * success false, start time 0, and null id, name and error message until they are set.
 */
package com.adobe.fmdita.rest.dto;

/**
 * Result of starting an output generation. The status code stays 200 unless a step sets another.
 */
public class GenerateOutputDto {

    private long startTime;
    private String errorMessage;
    private boolean success;
    /**
     * The default 200 stays even when success is set to false and an error message is recorded, so
     * a failing step must also set its own status code.
     */
    private int statusCode = 200;
    private String generationId;
    private String outputName;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getGenerationId() {
        return generationId;
    }

    public void setGenerationId(String generationId) {
        this.generationId = generationId;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
}
