/*
 * Jackson fills each field from the JSON key named in its @JsonProperty, which here always equals
 * the field name. Flags, counts and times use wrapper types, so a key that is absent or null
 * leaves the field null rather than false or 0, and readers must allow for null.
 */
package com.adobe.aem.guides.publish.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a map's output history, as the history read gives it (same keys).
 */
public class OutputStatusDto {

    /**
     * Each key must match exactly as written; an entry whose key differs in case or spelling
     * leaves the field null.
     */
    @JsonProperty("jobId")
    private String jobId;
    @JsonProperty("isCancellable")
    private Boolean isCancellable;
    @JsonProperty("isCancelQueued")
    private Boolean isCancelQueued;
    @JsonProperty("outputType")
    private String outputType;
    @JsonProperty("outputPath")
    private String outputPath;
    @JsonProperty("outputTempFilesZipPath")
    private String outputTempFilesZipPath;
    @JsonProperty("ditaotLogFile")
    private String ditaotLogFile;
    @JsonProperty("initiator")
    private String initiator;
    @JsonProperty("outputTitle")
    private String outputTitle;
    @JsonProperty("outputName")
    private String outputName;
    @JsonProperty("generatedIn")
    private Long generatedIn;
    @JsonProperty("outputSetting")
    private String outputSetting;
    @JsonProperty("errorsExist")
    private Boolean errorsExist;
    @JsonProperty("outputStatus")
    private String outputStatus;
    @JsonProperty("generatedTime")
    private Long generatedTime;
    /**
     * Filled only by the key ditaotFaliure, spelled exactly as here.
     */
    @JsonProperty("ditaotFaliure")
    private Boolean ditaotFaliure;
    @JsonProperty("cancelledBy")
    private String cancelledBy;
    @JsonProperty("elapsedTime")
    private Long elapsedTime;
}
