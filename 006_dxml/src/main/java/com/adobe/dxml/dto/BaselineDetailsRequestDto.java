/*
 * Carries one asset's path, uuid, ditamap, active version and selected version from a baseline
 * creation request and turns them into a BaselineDitaInfoDto. Its setters return this, so a
 * request can be built as one chained expression.
 */
package com.adobe.dxml.dto;

/**
 * Single Asset details for Baseline Creation
 */
public class BaselineDetailsRequestDto {
    private String path;
    private String activeVersion;
    private String selectedVersion;
    private String uuid;
    private String ditamap;

    public String getPath() {
        return path;
    }

    public BaselineDetailsRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    public BaselineDetailsRequestDto setActiveVersion(String activeVersion) {
        this.activeVersion = activeVersion;
        return this;
    }

    public String getSelectedVersion() {
        return selectedVersion;
    }

    public BaselineDetailsRequestDto setSelectedVersion(String selectedVersion) {
        this.selectedVersion = selectedVersion;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public BaselineDetailsRequestDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getDitamap() {
        return ditamap;
    }

    public BaselineDetailsRequestDto setDitamap(String ditamap) {
        this.ditamap = ditamap;
        return this;
    }

    /**
     * Converts this request into a BaselineDitaInfoDto
     *
     * @return BaselineDitaInfoDto
     */
    public BaselineDitaInfoDto convertToBaselineDitaInfoDto() {
        // Copies only these five fields; the new object keeps its own defaults for the rest, such
        // as isLatest false, uuidWithExtension empty and versions null.
        BaselineDitaInfoDto baselineDitaInfoDto = new BaselineDitaInfoDto();
        baselineDitaInfoDto.setUuid(this.uuid);
        baselineDitaInfoDto.setActiveVersion(this.activeVersion);
        baselineDitaInfoDto.setSelectedVersion(this.selectedVersion);
        baselineDitaInfoDto.setPath(this.path);
        // A null ditamap here replaces the target's empty-string default with null.
        baselineDitaInfoDto.setDitamap(this.ditamap);
        return baselineDitaInfoDto;
    }
}
