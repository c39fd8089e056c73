/*
 * Holds the publish conditions for a topic: a boxed flag for whether none apply, a map of
 * conditions and a list of ditaval entries. Setters return this and keep the given map or list
 * itself rather than a copy.
 */
package com.adobe.guides.dto;

import java.util.List;
import java.util.Map;

public class PublishConditionsDto {

    /**
     * Boxed, so it can be true, false or null when unset.
     */
    private Boolean noneApplied;

    private Map<String,Object> conditions;

    private List<String> ditaval;

    public Boolean getNoneApplied() {
        return noneApplied;
    }

    public PublishConditionsDto setNoneApplied(Boolean noneApplied) {
        this.noneApplied = noneApplied;
        return this;
    }

    public Map<String, Object> getConditions() {
        return conditions;
    }

    public PublishConditionsDto setConditions(Map<String, Object> conditions) {
        this.conditions = conditions;
        return this;
    }

    public List<String> getDitaval() {
        return ditaval;
    }

    public PublishConditionsDto setDitaval(List<String> ditaval) {
        this.ditaval = ditaval;
        return this;
    }

}
