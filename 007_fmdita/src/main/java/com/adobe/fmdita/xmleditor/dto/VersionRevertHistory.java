/*
 * Carries one record of a version revert on an asset: who reverted it, the versions reverted from
 * and to with the labels of each, the version current afterwards, a comment, a timestamp, and the
 * asset's title and file path. Every setter stores its argument and returns this same instance, so
 * a record can be filled in one chained expression. Every getter returns the stored value
 * unchanged. No field is checked or defaulted beyond Java's own defaults, so unset strings and
 * lists read back as null and an unset timestamp reads back as 0.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * This class holds the information needed for the  version revert history for a particular asset
 * */
public class VersionRevertHistory {

    private String userId;

    private String revertedFromVersion;

    private String revertedToVersion;

    private String comment;

    private long timeStamp;

    private String title;

    private String filePath;

    private String currentVersion;

    /**
     * The label lists are kept as the very list objects passed to the setters, so later changes
     * made by the caller show through the getters.
     */
    private List<String> revertedFromVersionLabels;

    private List<String> revertedToVersionLabels;


    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public List<String> getRevertedFromVersionLabels() {
        return revertedFromVersionLabels;
    }

    public List<String> getRevertedToVersionLabels() {
        return revertedToVersionLabels;
    }

    public VersionRevertHistory setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public VersionRevertHistory setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public VersionRevertHistory setRevertedFromVersionLabels(List<String> revertedFromVersionLabels) {
        this.revertedFromVersionLabels = revertedFromVersionLabels;
        return this;
    }

    public VersionRevertHistory setRevertedToVersionLabels(List<String> revertedToVersionLabels) {
        this.revertedToVersionLabels = revertedToVersionLabels;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public String getRevertedFromVersion() {
        return revertedFromVersion;
    }

    public String getRevertedToVersion() {
        return revertedToVersion;
    }

    public String getComment() {
        return comment;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public VersionRevertHistory setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public VersionRevertHistory setRevertedFromVersion(String revertedFromVersion) {
        this.revertedFromVersion = revertedFromVersion;
        return this;
    }

    public VersionRevertHistory setRevertedToVersion(String revertedToVersion) {
        this.revertedToVersion = revertedToVersion;
        return this;
    }

    public VersionRevertHistory setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * The timestamp is a bare long and the class fixes no unit or clock, so writers and readers
     * must agree on one.
     */
    public VersionRevertHistory setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public VersionRevertHistory setTitle(String title) {
        this.title = title;
        return this;
    }
}
