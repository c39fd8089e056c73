/*
 * Holds the labels text for a LABELS selector as one string, which Gson writes under "labels".
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

public class BaselineLabelsDataDto {
    @Expose
    private String labels;

    public String getLabels() {
        return labels;
    }

    public void setLabels(String label) {
        this.labels = label;
    }

}
