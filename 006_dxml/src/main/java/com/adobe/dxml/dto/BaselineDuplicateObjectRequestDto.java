package com.adobe.dxml.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * Model object for Baseline Duplicate object request
 */
public class BaselineDuplicateObjectRequestDto {

    private String path;
    private String baselineToDuplicate;
    private String baselineTitle;

    /**
     * The no-arg constructor starts every field as an empty string, so validate fails until all
     * three fields are set.
     */
    public BaselineDuplicateObjectRequestDto() {
        path = "";
        baselineToDuplicate = "";
        baselineTitle = "";
    }

    /**
     * The JSON keys differ from the field names: baselineName fills baselineToDuplicate and
     * newBaselineTitle fills baselineTitle.
     */
    public BaselineDuplicateObjectRequestDto(
                                            @JsonProperty(value = "path", required = true) String path,
                                            @JsonProperty(value = "baselineName", required = true) String baselineToDuplicate,
                                            @JsonProperty(value = "newBaselineTitle", required = true) String baselineTitle) {
        this.path = path;
        this.baselineToDuplicate = baselineToDuplicate;
        this.baselineTitle = baselineTitle;
    }

    /**
     * Perform validations on the parameters
     */
    public boolean validate() {
        // Valid only when path, source baseline name and new title are all non-blank, meaning not
        // null, not empty and not whitespace only.
        if (StringUtils.isBlank(path) || (StringUtils.isBlank(baselineTitle) || (StringUtils.isBlank(baselineToDuplicate)))) {
            return false;
        }
        return true;
    }

    /**
     * Getter for path parameter
     * @return the path value of the asset
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path for the asset
     * @param path path to be set
     * @return the DTO object
     */
    public BaselineDuplicateObjectRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Getter for baseline name
     * @return the baseline name
     */
    public String getBaselineName() {
        return baselineToDuplicate;
    }

    /**
     * Sets the baseline name
     * @param baselineToDuplicate name to be set
     * @return the DTO object
     */
    public BaselineDuplicateObjectRequestDto setBaselineName(String baselineToDuplicate) {
        this.baselineToDuplicate = baselineToDuplicate;
        return this;
    }

    /**
     * Getter for baseline title
     * @return the baselineTitle value
     */
    public String getNewBaselineTitle() {
        return baselineTitle;
    }

    /**
     * Sets the baseline title
     * @param baselineTitle title to be set
     * @return the DTO object
     */
    public BaselineDuplicateObjectRequestDto setNewBaselineTitle(String baselineTitle) {
        this.baselineTitle = baselineTitle;
        return this;
    }

}
