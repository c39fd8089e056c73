/*
 * Carries a baseline job's status, job id and free-form result fields, and rebuilds them from a
 * map of string properties. @JsonAnyGetter writes each results entry as a top-level JSON key
 * beside jobStatus and jobId. @JsonAnySetter puts unknown incoming keys back into results.
 * convertMapToResponse reads three property keys, parses the stored message JSON into the results
 * map, and chains the setters to build the response.
 */
package com.adobe.dxml.dto;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.guides.core.exception.GuidesException;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlStatusReponseDto {
    private static final Logger log = LoggerFactory.getLogger(BlStatusReponseDto.class);
    private static final String RESULT_STRING = "result";
    /**
     * Not serialized; only jobStatus goes out. setStatus keeps the two in step, but setJobStatus
     * does not update status, so an object built by convertMapToResponse has a null status.
     */
    @JsonIgnore
    private BaselineNotificationUtils.Status status;

    private String jobStatus;
    private String jobId;

    private Map<String, Object> results = new HashMap<>();

    public BaselineNotificationUtils.Status getStatus() {
        return status;
    }

    /**
     * Copies the enum's text into jobStatus; a null status throws NullPointerException.
     */
    public BlStatusReponseDto setStatus(BaselineNotificationUtils.Status status) {
        this.status = status;
        this.jobStatus = status.toString();
        return this;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public BlStatusReponseDto setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public BlStatusReponseDto setJobId(String jobId) {
        this.jobId = jobId;
        return this;
    }

    @JsonAnyGetter
    public Map<String, Object> getResults() {
        return results;
    }

    @JsonAnySetter
    public void setOtherFields(String key, Object value) {
        results.put(key, value);
    }

    @JsonIgnore
    public String getResultsAsString() {
        return JsonUtils.getInstance().getJson(results);
    }

    /**
     * Stores the value under the key "result", replacing any earlier one; it is serialized as a
     * top-level "result" field.
     */
    public BlStatusReponseDto addResult(Object result) {
        results.put(RESULT_STRING, result);
        return this;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show up in this response.
     */
    public BlStatusReponseDto setResults(Map<String, Object> results) {
        this.results = results;
        return this;
    }

    @JsonIgnore
    public boolean isSuccess() {
        // Compares case-insensitively, so "success" also counts; a null jobStatus gives false.
        return BaselineNotificationUtils.Status.SUCCESS.toString().equalsIgnoreCase(getJobStatus());
    }

    @JsonIgnore
    public static String getDefaultMessageString() {
        Map<String, Object> results = new HashMap<>();
        return JsonUtils.getInstance().getJson(results);
    }

    /**
     * Logs any parse failure with its input and cause, then rethrows it as a GuidesException that
     * carries only a message.
     */
    public static Map<String, Object> convertStringToMapMessage(String result) {
        try {
            return JsonUtils.getInstance().getObjectFromJsonString(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.warn("Failed to convert message string result to object {}", result, e);
            throw new GuidesException("Failed to convert message string result to object " + result);
        }
    }

    public static BlStatusReponseDto convertMapToResponse(Map<String, String> properties) {
        // Falls back to the default both when the key is absent and when it maps to an empty
        // string. A whitespace-only value is not treated as empty and goes to the parser as it is.
        String result = properties.getOrDefault("dxml-baseline-job-message", getDefaultMessageString());
        if(StringUtils.isEmpty(result)){
            result = getDefaultMessageString();
        }
        Map<String, Object> resultDtoMap = convertStringToMapMessage(result);
        // A missing status or id becomes "", so isSuccess() is false for such a response.
        return new BlStatusReponseDto().setJobStatus(
                properties.getOrDefault("dxml-baseline-job-status", "")
        ).setJobId(
                properties.getOrDefault("dxml-baseline-job-id", "")

        ).setResults(
                resultDtoMap
        );
    }

}
