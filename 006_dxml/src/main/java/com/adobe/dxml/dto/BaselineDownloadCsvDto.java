/*
 * Holds one flattened row of a baseline CSV export, combining the baseline's creation details with
 * one reference's details in a single object. Static methods build the header arrays for the
 * different CSV layouts. getRecord emits the values of the full layout in the same column order as
 * getAllHeaders, and createRecord fills the fields from a map keyed by the same enum constants.
 * getCreationInfo and getRefInfo split the row back into a creation DTO and a reference DTO. The
 * fields have package access, so other classes in this package can also read or set them directly.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.enums.BaselineCsvEnum;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of creation info and reference info
 */
public class BaselineDownloadCsvDto {
    // Creation Info fields
    String schemaVersion; // Schema Version
    String baselineName; // Baseline Unique name
    String baselineTitle; // Baseline Title
    String user; // User Name
    String baselineType; // Baseline Type
    // Reference Info fields
    String refType; // reference type
    String refTitle; // Title of reference
    String refKind; // Kind of reference
    String activeVersion; // Version of active reference
    String selectedVersion; // Version of selected reference
    String path; // AEM path of the referenced version
    String date; // reference date
    /**
     * Written as the VERSIONS column; createRecord fills it through an unchecked raw List cast, so
     * the element type is not verified there.
     */
    List<String> versions;
    /**
     * Written under the ACTUAL_PATH header and read from that key in createRecord; it is separate
     * from path, which goes under VERSION_PATH.
     */
    String coPath;
    /**
     * The REF_FILE_NAME column, which sits between refTitle and refKind in both getRecord and
     * getAllHeaders.
     */
    String fileName;
    String coPathUUID;
    /**
     * getRecord adds these lists as list objects rather than joined strings, unlike
     * getCreationInfo, which joins labels with commas.
     */
    List<String> refs;
    List<String> whereUsed;
    List<String> parentMap;

    // Labels
    List<String> labels;

    /**
     * The last column of the full row; getCreationInfo copies it, but getRefInfo does not.
     */
    String creationCriteria;

    /* Creation Headers with just the fields from Creation Info */
    public static String[] getCreationHeaders() {
        // Three columns only: title, user and type. The baseline name and schema version are not
        // among them.
        String[] strings = new String[3];
        strings[0] = BaselineCsvEnum.BASELINE_TITLE.getValue();
        strings[1] = BaselineCsvEnum.BASELINE_USER.getValue();
        strings[2] = BaselineCsvEnum.BASELINE_TYPE.getValue();
        return strings;
    }

    /* Creation Headers with just the fields from Creation Info, plus labels */
    public static String[] getCreationHeadersDynamic() {
        // Same as getCreationHeaders with LABELS appended as a fourth column. The last assignment
        // uses i without incrementing it because index 3 is the final slot.
        String[] strings = new String[4];
        int i = 0;
        strings[i++] = BaselineCsvEnum.BASELINE_TITLE.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_USER.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_TYPE.getValue();
        strings[i] = BaselineCsvEnum.LABELS.getValue();
        return strings;
    }

    /**
     * These one-element header arrays write a single field as its own column. Each call returns a
     * new array, so a caller may change it without affecting later calls.
     */
    public static String[] getBaselineNameHeader() {
        String[] strings = new String[1];
        strings[0] = BaselineCsvEnum.BASELINE_NAME.getValue();
        return strings;
    }

    public static String[] getBaselineCreatedByHeader() {
        String[] strings = new String[1];
        strings[0] = BaselineCsvEnum.BASELINE_USER.getValue();
        return strings;
    }

    public static String[] getBaselineTypeHeader() {
        String[] strings = new String[1];
        strings[0] = BaselineCsvEnum.BASELINE_TYPE.getValue();
        return strings;
    }

    /* Reference Headers with just the fields from Reference Info */
    public static String[] getReferenceHeaders() {
        // Nine columns: a leading SNO column followed by the eight values that
        // BaselineDownloadCsvRefDto.getRecord returns, in the same order. The serial number has to
        // be supplied separately for the columns to line up.
        String[] strings = new String[9];
        int i = 0;
        strings[i++] = BaselineCsvEnum.SNO.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_TITLE.getValue();
        strings[i++] = BaselineCsvEnum.REF_FILE_NAME.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_KIND.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_TYPE.getValue();
        strings[i++] = BaselineCsvEnum.SELECTED_VERSION.getValue();
        strings[i++] = BaselineCsvEnum.REF_DATE.getValue();
        strings[i++] = BaselineCsvEnum.ACTUAL_PATH.getValue();
        strings[i] = BaselineCsvEnum.LABELS.getValue();
        return strings;
    }

    /**
     * Builds the full layout, which is the only header set that includes schema version, active
     * version, versions, UUID, references, where-used, parent map and creation criteria.
     */
    public static String[] getAllHeaders() {
        // Column order must match getRecord so each value lands under its header: 21 entries for
        // getRecord's 21 values.
        String[] strings = new String[21];
        int i = 0;
        strings[i++] = BaselineCsvEnum.SCHEMA_VERSION.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_NAME.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_TITLE.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_USER.getValue();
        strings[i++] = BaselineCsvEnum.BASELINE_TYPE.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_TYPE.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_TITLE.getValue();
        strings[i++] = BaselineCsvEnum.REF_FILE_NAME.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCE_KIND.getValue();
        strings[i++] = BaselineCsvEnum.ACTIVE_VERSION.getValue();
        strings[i++] = BaselineCsvEnum.SELECTED_VERSION.getValue();
        // VERSION_PATH heads the path field and ACTUAL_PATH heads coPath. createRecord reads the
        // same two keys into the same two fields, so position and key agree.
        strings[i++] = BaselineCsvEnum.VERSION_PATH.getValue();
        strings[i++] = BaselineCsvEnum.REF_DATE.getValue();
        strings[i++] = BaselineCsvEnum.VERSIONS.getValue();
        strings[i++] = BaselineCsvEnum.ACTUAL_PATH.getValue();
        strings[i++] = BaselineCsvEnum.PATH_UUID.getValue();
        strings[i++] = BaselineCsvEnum.REFERENCES.getValue();
        strings[i++] = BaselineCsvEnum.WHERE_USED.getValue();
        strings[i++] = BaselineCsvEnum.PARENT_MAP.getValue();
        strings[i++] = BaselineCsvEnum.LABELS.getValue();
        strings[i] = BaselineCsvEnum.CREATION_CRITERIA.getValue();
        return strings;
    }

    /**
     * Copies the creation fields into a new BaselineDownloadCsvCreationInfoDto and leaves the
     * reference fields behind.
     */
    public BaselineDownloadCsvCreationInfoDto getCreationInfo() {
        /* Return baseline info */
        BaselineDownloadCsvCreationInfoDto creationInfoDto = new BaselineDownloadCsvCreationInfoDto();
        creationInfoDto.setBaselineName(baselineName);
        creationInfoDto.setBaselineTitle(baselineTitle);
        creationInfoDto.setUser(user);
        creationInfoDto.setBaselineType(baselineType);
        creationInfoDto.setCreationCriteria(creationCriteria);
        creationInfoDto.setSchemaVersion(schemaVersion);
        // StringUtils.join turns a labels list [a, b] into "a,b". An empty list becomes an empty
        // string, and a null list stays null.
        creationInfoDto.setLabels(StringUtils.join(labels, ","));
        return creationInfoDto;
    }

    /**
     * Copies the reference fields into a new BaselineDownloadCsvRefDto. The list fields are handed
     * over by reference, so later changes to one of those lists through either object are seen by
     * both.
     */
    public BaselineDownloadCsvRefDto getRefInfo() {
        /* Return reference info */
        BaselineDownloadCsvRefDto refInfoDto = new BaselineDownloadCsvRefDto();
        refInfoDto.setRefType(refType);
        refInfoDto.setFileName(fileName);
        refInfoDto.setRefTitle(refTitle);
        refInfoDto.setRefKind(refKind);
        refInfoDto.setActiveVersion(activeVersion);
        refInfoDto.setSelectedVersion(selectedVersion);
        refInfoDto.setPath(path);
        refInfoDto.setDate(date);
        refInfoDto.setVersions(versions);
        refInfoDto.setCoPath(coPath);
        refInfoDto.setCoPathUUID(coPathUUID);
        refInfoDto.setRefs(refs);
        refInfoDto.setWhereUsed(whereUsed);
        refInfoDto.setParentMap(parentMap);
        // Labels stay a list here, unlike in getCreationInfo, which joins them into one string.
        refInfoDto.setLabels(labels);
        return refInfoDto;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }

    public String getBaselineTitle() {
        return baselineTitle;
    }

    public void setBaselineTitle(String baselineTitle) {
        this.baselineTitle = baselineTitle;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBaselineType() {
        return baselineType;
    }

    public void setBaselineType(String baselineType) {
        this.baselineType = baselineType;
    }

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
     * Returns the full row in getAllHeaders order, with nulls and list fields added as they are;
     * for example, index 13 holds the versions list itself. Adding, removing or reordering a value
     * here needs the same change in getAllHeaders, or values land under the wrong headers.
     */
    public List<Object> getRecord() {
        List<Object> list = new LinkedList<>();
        list.add(this.schemaVersion);
        list.add(this.baselineName);
        list.add(this.baselineTitle);
        list.add(this.user);
        list.add(this.baselineType);
        list.add(this.refType);
        list.add(this.refTitle);
        list.add(this.fileName);
        list.add(this.refKind);
        list.add(this.activeVersion);
        list.add(this.selectedVersion);
        list.add(this.path);
        list.add(this.date);
        list.add(this.versions);
        list.add(this.coPath);
        list.add(this.coPathUUID);
        list.add(this.refs);
        list.add(this.whereUsed);
        list.add(this.parentMap);
        list.add(this.labels);
        list.add(this.creationCriteria);
        return list;
    }

    /**
     * Overwrites every field from the map. A missing key leaves the field null, and a value of the
     * wrong type throws ClassCastException. The raw List casts do not check element types, so a
     * list of non-strings fails only when an element is later read as a String.
     */
    public void createRecord(HashMap<BaselineCsvEnum, Object> fields) {
        this.setSchemaVersion((String) fields.get(BaselineCsvEnum.SCHEMA_VERSION));
        this.setBaselineName((String) fields.get(BaselineCsvEnum.BASELINE_NAME));
        this.setBaselineTitle((String) fields.get(BaselineCsvEnum.BASELINE_TITLE));
        this.setUser((String) fields.get(BaselineCsvEnum.BASELINE_USER));
        this.setBaselineType((String) fields.get(BaselineCsvEnum.BASELINE_TYPE));
        this.setRefType((String) fields.get(BaselineCsvEnum.REFERENCE_TYPE));
        this.setFileName((String) fields.get(BaselineCsvEnum.REF_FILE_NAME));
        this.setRefTitle((String) fields.get(BaselineCsvEnum.REFERENCE_TITLE));
        this.setRefKind((String) fields.get(BaselineCsvEnum.REFERENCE_KIND));
        this.setActiveVersion((String) fields.get(BaselineCsvEnum.ACTIVE_VERSION));
        this.setSelectedVersion((String) fields.get(BaselineCsvEnum.SELECTED_VERSION));
        // path comes from VERSION_PATH and coPath from ACTUAL_PATH, matching their positions in
        // getAllHeaders and getRecord.
        this.setPath((String) fields.get(BaselineCsvEnum.VERSION_PATH));
        this.setVersions((List) fields.get(BaselineCsvEnum.VERSIONS));
        this.setCoPath((String) fields.get(BaselineCsvEnum.ACTUAL_PATH));
        this.setCoPathUUID((String) fields.get(BaselineCsvEnum.PATH_UUID));
        this.setRefs((List) fields.get(BaselineCsvEnum.REFERENCES));
        this.setWhereUsed((List) fields.get(BaselineCsvEnum.WHERE_USED));
        this.setParentMap((List) fields.get(BaselineCsvEnum.PARENT_MAP));
        this.setLabels((List) fields.get(BaselineCsvEnum.LABELS));
        this.setCreationCriteria((String) fields.get(BaselineCsvEnum.CREATION_CRITERIA));
        // Each setter here touches a different field, so the date can be set last without
        // depending on any earlier step.
        this.setDate((String) fields.get(BaselineCsvEnum.REF_DATE));
    }

    public String getCreationCriteria() {
        return creationCriteria;
    }

    public void setCreationCriteria(String creationCriteria) {
        this.creationCriteria = creationCriteria;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
