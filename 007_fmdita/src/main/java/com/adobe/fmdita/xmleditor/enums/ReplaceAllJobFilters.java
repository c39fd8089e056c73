/*
 * Names the states by which replace-all jobs can be filtered; each constant's string value equals
 * its own name.
 */
package com.adobe.fmdita.xmleditor.enums;

public enum ReplaceAllJobFilters {
    ALL("ALL"),
    ACTIVE("ACTIVE"),
    QUEUED("QUEUED"),
    SUCCEEDED("SUCCEEDED"),
    STOPPED("STOPPED"),
    CANCELLED("CANCELLED"),
    ERROR("ERROR");

    private String value;

    ReplaceAllJobFilters(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    @Override
    public String toString() {
        return this.getValue();

    }

    /**
     * Matching ignores case, so "queued" yields QUEUED. Null or any unknown text, such as "done",
     * falls back to ACTIVE rather than ALL or an error.
     */
    public static ReplaceAllJobFilters getEnum(String value) {
        for (ReplaceAllJobFilters v : values()) {
            if (v.getValue().equalsIgnoreCase(value)) {
                return v;
            }
        }
        return ReplaceAllJobFilters.ACTIVE;
    }

}
