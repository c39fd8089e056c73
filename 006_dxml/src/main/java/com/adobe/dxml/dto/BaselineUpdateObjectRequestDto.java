/*
 * Holds a request to update a baseline object found at a given path, optionally creating it if
 * missing. The annotated constructor takes its arguments by the JSON property names path,
 * baselineObj, createIfMissing and baselineTitle. validate() then decides whether the request can
 * be used. Setters return this so that calls can be chained.
 */
package com.adobe.dxml.dto;

import com.adobe.fmdita.baselines.Baseline;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class BaselineUpdateObjectRequestDto {
    private String path;
    private String baselineTitle;
    private Baseline baselineObj;
    private Boolean createIfMissing;

    /**
     * Starts with empty strings and a null baseline, so validate() on a fresh instance returns
     * false until path, title and baseline are all set.
     */
    public BaselineUpdateObjectRequestDto(){
        createIfMissing = false;
        path = "";
        baselineTitle = "";
        baselineObj = null;
    }

    public BaselineUpdateObjectRequestDto(
            @JsonProperty(value = "path", required = true) String path,
            @JsonProperty(value = "baselineObj", required = true) Baseline baselineObj,
            @JsonProperty(value = "createIfMissing", required = false) Boolean createIfMissing,
            @JsonProperty(value = "baselineTitle", required = true)  String baselineTitle){
        this.path = path;
        this.baselineObj = baselineObj;
        this.baselineTitle = baselineTitle;
        // An absent createIfMissing arrives as null and becomes false here. setCreateIfMissing can
        // still store null.
        this.createIfMissing = (createIfMissing == null) ? false : createIfMissing;

    }
    /**
     * Returns false if path is blank (null, empty or whitespace), if baselineObj is null, or if
     * baselineTitle is blank, checked in that order. For example, path "/a" with title "  " gives
     * false.
     */
    public boolean validate(){
        boolean isAssetValid = true;
        if(StringUtils.isBlank(path)){
            isAssetValid = false;
        } else if(baselineObj == null){
            isAssetValid = false;
        } else if(StringUtils.isBlank(baselineTitle)){
            isAssetValid = false;
        }
        return isAssetValid;
    }
    public String getPath() {
        return path;
    }

    public BaselineUpdateObjectRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getBaselineTitle() {
        return baselineTitle;
    }

    public BaselineUpdateObjectRequestDto setBaselineTitle(String baselineTitle) {
        this.baselineTitle = baselineTitle;
        return this;
    }

    public Baseline getBaselineObj() {
        return baselineObj;
    }

    public BaselineUpdateObjectRequestDto setBaselineObj(Baseline baselineObj) {
        this.baselineObj = baselineObj;
        return this;
    }

    public Boolean getCreateIfMissing() {
        return createIfMissing;
    }

    public BaselineUpdateObjectRequestDto setCreateIfMissing(Boolean createIfMissing) {
        this.createIfMissing = createIfMissing;
        return this;
    }


}
