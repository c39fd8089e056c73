/*
 * Groups a source path and UUID with active and selected versions and a list of Reference objects.
 * The two-argument constructor sets only the path and UUID, leaving the versions and refs null
 * until the setters are used. The five-argument constructor sets every field and stores the given
 * list itself rather than a copy.
 */
package com.adobe.dxml.dto;

import com.adobe.fmdita.uuid.Reference;

import java.util.List;

public class BaselineReferenceDto {

    private String sourcePath;
    /**
     * Stays null unless it is set by the five-argument constructor or setRefs, so code reading it
     * must allow for null.
     */
    private List<Reference> refs;
    private String activeVersion;
    private String selectedVersion;
    private String uuid;

    public BaselineReferenceDto() {

    }

    public BaselineReferenceDto(String sourcePath, String uuid) {
        this.sourcePath = sourcePath;
        this.uuid = uuid;
    }

    public BaselineReferenceDto(String sourcePath, String activeVersion, String selectedVersion, String uuid, List<Reference> refs) {
        this.sourcePath = sourcePath;
        this.activeVersion = activeVersion;
        this.selectedVersion = selectedVersion;
        this.uuid = uuid;
        this.refs = refs;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public List<Reference> getRefs() {
        return refs;
    }

    public void setRefs(List<Reference> refs) {
        this.refs = refs;
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    public void setActiveVersion(String activeVersion) {
        this.activeVersion = activeVersion;
    }

    public String getSelectedVersion() {
        return selectedVersion;
    }

    public void setSelectedVersion(String selectedVersion) {
        this.selectedVersion = selectedVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
