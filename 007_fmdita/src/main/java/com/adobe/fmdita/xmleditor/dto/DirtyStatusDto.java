/*
 * Reports whether a property differs from its stored version, with the current version and
 * mismatched fields, or carries an error message instead.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * Object for return compare status and version number of property
 *
 */
public class DirtyStatusDto {

    private boolean isDirty;
    private String currentVersion;
    private List<String> mismatchFields;
    private String errorMessage;

    /**
     * In this success form errorMessage is null, so a non-null message marks the error form.
     */
    public DirtyStatusDto(boolean isDirty, String currentVersion, List<String> mismatchElements) {
        this.isDirty = isDirty;
        this.currentVersion = currentVersion;
        this.mismatchFields = mismatchElements;
        this.errorMessage = null;
    }

    /**
     * In the error form dirty is false, and the version and mismatch list stay null unless
     * setCurrentVersion is called.
     */
    public DirtyStatusDto(String errorMessage) {
        this.isDirty = false;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Boolean getDirty() {
        return isDirty;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public List<String> getMismatchFields() {
        return mismatchFields;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

}
