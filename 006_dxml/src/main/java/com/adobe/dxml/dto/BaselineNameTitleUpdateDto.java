package com.adobe.dxml.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class BaselineNameTitleUpdateDto {

    private String path;

    private String baselineName;

    private String baselineTitle;

    /**
     * The name and title are optional in JSON, yet validate still requires both to be non-blank.
     */
    public BaselineNameTitleUpdateDto(
                                        @JsonProperty(value = "path", required = true) String path,
                                        @JsonProperty(value = "baselineName", required = false) String baselineName,
                                        @JsonProperty(value = "baselineTitle", required = false) String baselineTitle) {
        this.path = path;
        this.baselineName = baselineName;
        this.baselineTitle = baselineTitle;
    }

    /**
     * Perform validations on the parameters
     */
    public boolean validate() {
        // Any blank field, whether path, name or title, makes the request invalid.
        boolean isAssetValid = true;
        if (StringUtils.isBlank(path)) {
            isAssetValid = false;
        } else if (StringUtils.isBlank(baselineName)) {
            isAssetValid = false;
        } else if (StringUtils.isBlank(baselineTitle)) {
            isAssetValid = false;
        }
        return isAssetValid;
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
    public BaselineNameTitleUpdateDto setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Getter for baseline name
     * @return the baseline name
     */
    public String getBaselineName() {
        return baselineName;
    }

    /**
     * Sets the baseline name
     * @param baselineName name to be set
     * @return the DTO object
     */
    public BaselineNameTitleUpdateDto setBaselineName(String baselineName) {
        this.baselineName = baselineName;
        return this;
    }

    /**
     * Getter for baseline title
     * @return the baselineTitle value
     */
    public String getBaselineTitle() {
        return baselineTitle;
    }

    /**
     * Sets the baseline title
     * @param baselineTitle title to be set
     * @return the DTO object
     */
    public BaselineNameTitleUpdateDto setBaselineTitle(String baselineTitle) {
        this.baselineTitle = baselineTitle;
        return this;
    }
}
