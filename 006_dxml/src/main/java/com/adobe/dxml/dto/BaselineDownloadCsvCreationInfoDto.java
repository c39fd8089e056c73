/*
 * Holds the creation details of a baseline that go into a CSV download and shapes them into record
 * rows. getRecord without arguments gives a fixed five-column row, and getRecord with a header
 * builds a row of the header entries followed by one value. getCreationValueAsPerIndex picks one
 * field by a BaselineCreationInfoFieldEnum constant.
 */
package com.adobe.dxml.dto;

import com.adobe.dxml.enums.BaselineCreationInfoFieldEnum;

import java.util.LinkedList;
import java.util.List;

public class BaselineDownloadCsvCreationInfoDto {

    private String schemaVersion;
    private String baselineName;
    private String baselineTitle;
    private String user;
    private String baselineType;
    private String creationCriteria;
    private String labels;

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

    /**
     * Copies the header entries in order and appends value, so header {"Name"} with value "b1"
     * gives [Name, b1]; a null header gives just [value].
     */
    public List<Object> getRecord(String[] header, String value) {
        List<Object> list = new LinkedList<>();

        for (int i = 0; header != null && i < header.length; i++) {
            list.add(header[i]);
        }

        list.add(value);

        return list;
    }

    /**
     * The order is name, title, user, type, criteria; schemaVersion and labels are left out, and
     * null fields are added as null entries.
     */
    public List<Object> getRecord() {
        List<Object> list = new LinkedList<>();
        list.add(baselineName);
        list.add(baselineTitle);
        list.add(user);
        list.add(baselineType);
        list.add(creationCriteria);

        return list;
    }

    public String getCreationCriteria() {
        return creationCriteria;
    }

    public void setCreationCriteria(String creationCriteria) {
        this.creationCriteria = creationCriteria;
    }

    /**
     * A null index throws a NullPointerException at the switch; title, creation criteria and
     * schema version are not reachable through it.
     */
    public String getCreationValueAsPerIndex(BaselineCreationInfoFieldEnum index) {

        switch (index) {

            case BASELINE_NAME:
                return getBaselineName();
            case BASELINE_USER:
                return getUser();
            case BASELINE_TYPE:
                return getBaselineType();
            case BASELINE_LABELS:
                return getLabels();
            // Any other field has no value here
            default:
                return "";
        }
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }
}
