/*
 * Holds one asset as it appears in a baseline: its current and original path, uuid, title, file
 * type and name, and its version list. It also holds the active and selected version, labels,
 * document state, frozen node path, versionCreated value, latest and deleted flags, ditamap and
 * resource type. The fields are plain storage set by the setters. uuidWithExtension and ditamap
 * start as empty strings instead of null. The resource type is transient, so serialization that
 * honors that modifier leaves it out.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.enums.BaselineResourceType;

import java.util.List;

/**
 * Baseline Asset Dto
 */
public class BaselineDitaInfoDto {

    /**
     * Has package access, unlike the other fields, so classes in this package can set it without
     * setDeleted.
     */
    boolean deleted;
    private String path;
    private String pathOriginal;
    /**
     * Stored as the reference given to setVersions, so later changes to the caller's list show
     * here too; the same holds for labels.
     */
    private List<String> versions;
    private String activeVersion;
    private String selectedVersion;
    private List<String> labels;
    private String docState;
    private String uuid;
    private String frozenNodePath;
    private String title;
    private String fileType;
    private String filename;
    /**
     * Zero until setVersionCreated is called.
     */
    private long versionCreated;
    private String uuidWithExtension = "";
    /**
     * Flag to check it is latest or not
     */
    private boolean isLatest = false;
    /**
     * Holds an empty string, not null, until set; setDitamap can still store null.
     */
    private String ditamap = "";
    private transient BaselineResourceType baselineResourceType;

    /**
     * Under bean naming, isDeleted and setDeleted form the property deleted.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public String getDocState() {
        return docState;
    }

    public void setDocState(String docState) {
        this.docState = docState;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    public void setActiveVersion(String activeVersion) {
        this.activeVersion = activeVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFrozenNodePath() {
        return frozenNodePath;
    }

    public void setFrozenNodePath(String frozenNodePath) {
        this.frozenNodePath = frozenNodePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public BaselineResourceType getBaselineResourceType() {
        return baselineResourceType;
    }

    public void setBaselineResourceType(BaselineResourceType baselineResourceType) {
        this.baselineResourceType = baselineResourceType;
    }

    public String getUuidWithExtension() {
        return uuidWithExtension;
    }

    public void setUuidWithExtension(final String uuidWithExtension) {
        this.uuidWithExtension = uuidWithExtension;
    }

    /**
     * Under bean naming, isLatest and setLatest form the property latest, not isLatest.
     */
    public boolean isLatest() {
        return isLatest;
    }

    public void setLatest(final boolean latest) {
        isLatest = latest;
    }

    public String getSelectedVersion() {
        return selectedVersion;
    }

    public void setSelectedVersion(final String selectedVersion) {
        this.selectedVersion = selectedVersion;
    }

    public long getVersionCreated() {
        return versionCreated;
    }

    public void setVersionCreated(final long versionCreated) {
        this.versionCreated = versionCreated;
    }

    public String getPathOriginal() {
        return pathOriginal;
    }

    public void setPathOriginal(final String pathOriginal) {
        this.pathOriginal = pathOriginal;
    }

    public String getDitamap() {
        return ditamap;
    }

    /**
     * Returns this, unlike the other setters in this class, so it can end a chained call.
     */
    public BaselineDitaInfoDto setDitamap(String ditamap) {
        this.ditamap = ditamap;
        return this;
    }
}
