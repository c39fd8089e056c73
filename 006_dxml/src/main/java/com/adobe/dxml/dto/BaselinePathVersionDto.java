/*
 * A plain holder with no logic: each getter returns the value its setter last stored, and all
 * three fields stay null until set.
 */
package com.adobe.dxml.dto;

import java.util.List;

/**
 * A path and one of its versions, with the labels that version carries.
 */
public class BaselinePathVersionDto {

    private String sourcePath;

    private String version;

    /**
     * The caller's list is stored as passed, not copied, so later changes to it show through
     * getLabels.
     */
    private List<String> labels;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }
}
