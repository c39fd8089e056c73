/*
 * A named variable with a default value and a custom value; a custom value that is not empty takes
 * precedence over the default.
 */
package com.adobe.fmdita.xmltranslation.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang.StringUtils;

public class LanguageVariable {
    private String name;
    private String defaultValue;
    private String customValue;

    public LanguageVariable(String name) {
        this.name = name;
    }

    public LanguageVariable() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    /**
     * Only fields that are null or "" are filled from other, and this object is changed and
     * returned. For example {default "", custom "A"} merged with {default "B", custom "C"} gives
     * {default "B", custom "A"}. other must not be null.
     */
    public LanguageVariable merge(LanguageVariable other) {
        this.defaultValue = StringUtils.isEmpty(this.defaultValue) ? other.defaultValue : this.defaultValue;
        this.customValue = StringUtils.isEmpty(this.customValue) ? other.customValue : this.customValue;
        return this;
    }

    /**
     * Kept out of JSON because it is derived; e.g. custom "" with default "X" gives "X", and both
     * empty gives the default as is, possibly null.
     */
    @JsonIgnore
    public String getValue() {
        return StringUtils.isNotEmpty(customValue) ? customValue : defaultValue;
    }
}
