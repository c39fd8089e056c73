/*
 * Carries one label and its fail flag for a LABEL selector. The flag is stored as text so Gson
 * writes it as a string.
 */
package com.adobe.dxml.dto.VersionSelectors;

import com.google.gson.annotations.Expose;

public class BaselineLabelDataDto {
    @Expose
    private String label;
    @Expose
    private String fail;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Unboxes the Boolean, so null throws NullPointerException. The String overload below stores
     * any text unchanged.
     */
    public void setFail(Boolean fail) {
        this.fail = fail ? "true":"false";
    }

    public String getFail(){return fail;}

    public void setFail(String fail) {
        this.fail = fail;
    }
}
