/*
 * Status report for a generation run, holding its status as the string form of a Status value. The
 * status is set in one of three ways: the no-argument constructor starts at EXECUTING, the Status
 * constructor takes any value, and the boolean constructors map true to SUCCESS and false to
 * FAILED. Remaining fields are filled through chained setters; code and generatedTime default to
 * zero and the other strings to null.
 */
package com.adobe.fmdita.rest.dto;

import com.adobe.guides.core.common.Status;

public class StpStatusCheckerResponseDto {
    private int code;
    private String logfile;
    private String outputPath;
    private String outputName;
    private String status;
    private String generationId;
    private String initiator;
    private long generatedTime;


    public StpStatusCheckerResponseDto() {
        this.status = String.valueOf(Status.EXECUTING);
    }
    public StpStatusCheckerResponseDto(Status value) {
        this.status = String.valueOf(value);
    }

    /**
     * Shared by both boolean constructors; for example, isFinished false stores the string form of
     * FAILED.
     */
    private void assignStatus(boolean isFinished)
    {
        if (isFinished) {
            this.status = String.valueOf(Status.SUCCESS);
        } else {
            this.status = String.valueOf(Status.FAILED);
        }
    }

    /**
     * Leaves code, generationId, initiator and generatedTime at their defaults.
     */
    public StpStatusCheckerResponseDto(String outputPath, String outputName, String logfile, boolean isFinished) {
        assignStatus(isFinished);
        this.outputName = outputName;
        this.outputPath = outputPath;
        this.logfile = logfile;
    }

    public StpStatusCheckerResponseDto(boolean isFinished) {
        assignStatus(isFinished);
    }

    /**
     * Accepts any string, so it can store a value that matches no Status constant.
     */
    public StpStatusCheckerResponseDto setStatus(String status) {
        this.status = status;
        return this;
    }
    public StpStatusCheckerResponseDto setGenerationID(String generationId){
        this.generationId = generationId;
        return this;
    }
    public StpStatusCheckerResponseDto setInitiator(String author){
        this.initiator = author;
        return this;
    }
    public StpStatusCheckerResponseDto setGeneratedTime(long generatedTime){
        this.generatedTime = generatedTime;
        return this;
    }
    public StpStatusCheckerResponseDto setLogfile(String logfile) {
        this.logfile = logfile;
        return this;
    }
    public StpStatusCheckerResponseDto setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }
    public StpStatusCheckerResponseDto setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }
    public StpStatusCheckerResponseDto setCode(int code) {
        this.code = code;
        return this;
    }
    public int getCode() {
        return code;
    }

    public String getOutputName() {
        return outputName;
    }

    public String getLogfile() {
        return logfile;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getStatus() {
        return status;
    }

    public long getGeneratedTime() {
        return generatedTime;
    }
    public String getGenerationId(){
        return generationId;
    }
    public String getInitiator(){ return initiator;}
}
