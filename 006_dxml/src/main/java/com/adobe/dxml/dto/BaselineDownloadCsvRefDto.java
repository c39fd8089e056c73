/*
 * Holds the details of one reference taken from a baseline row; BaselineDownloadCsvDto.getRefInfo
 * fills it through its setters. getRecord turns it into the eight values of the reference CSV
 * layout. These follow the column order of BaselineDownloadCsvDto.getReferenceHeaders after its
 * leading SNO column.
 */
package com.adobe.dxml.dto;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BaselineDownloadCsvRefDto {

    // Reference Info fields
    private String refType; // reference type
    private String refTitle; // Title of reference
    private String refKind; // Kind of reference
    private String activeVersion; // Version of active reference
    private String selectedVersion; // Version of selected reference
    private String path; // AEM path of the referenced version
    private String date; // reference date
    /**
     * When filled by getRefInfo, the list fields receive the same list instances as the source
     * BaselineDownloadCsvDto, not independent copies.
     */
    private List<String> versions;
    /**
     * Output as the seventh value of getRecord, which falls under the ACTUAL_PATH header.
     */
    private String coPath;
    private String fileName;
    private String coPathUUID;
    private List<String> refs;
    private List<String> whereUsed;
    private List<String> parentMap;
    // Labels
    private List<String> labels;

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRefTitle() {
        return refTitle;
    }

    public void setRefTitle(String refTitle) {
        this.refTitle = refTitle;
    }

    public String getRefKind() {
        return refKind;
    }

    public void setRefKind(String refKind) {
        this.refKind = refKind;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public String getCoPath() {
        return coPath;
    }

    public void setCoPath(String coPath) {
        this.coPath = coPath;
    }

    public String getCoPathUUID() {
        return coPathUUID;
    }

    public void setCoPathUUID(String coPathUUID) {
        this.coPathUUID = coPathUUID;
    }

    public List<String> getRefs() {
        return refs;
    }

    public void setRefs(List<String> refs) {
        this.refs = refs;
    }

    public List<String> getWhereUsed() {
        return whereUsed;
    }

    public void setWhereUsed(List<String> whereUsed) {
        this.whereUsed = whereUsed;
    }

    public List<String> getParentMap() {
        return parentMap;
    }

    public void setParentMap(List<String> parentMap) {
        this.parentMap = parentMap;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /**
     * Only eight fields are written; activeVersion, path, versions, coPathUUID, refs, whereUsed
     * and parentMap are kept but not output. Kind and type go through StringUtils.capitalize,
     * which upper-cases only the first character, so "topic" becomes "Topic" and null stays null.
     */
    public List<Object> getRecord() {
        List<Object> list = new LinkedList<>();
        list.add(this.refTitle);
        list.add(this.fileName);
        list.add(StringUtils.capitalize(this.refKind));
        list.add(StringUtils.capitalize(this.refType));
        list.add(this.selectedVersion);
        list.add(this.date);
        list.add(this.coPath);
        // The labels list is added as a list object, not joined into a string.
        list.add(this.labels);
        return list;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
