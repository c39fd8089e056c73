/*
 * Holds a topic's static and dynamic baseline label sets, which Jackson names "static" and
 * "dynamic" in JSON. Setters return this for chaining.
 */
package com.adobe.dxml.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class TopicLabelsResultDto {
    /**
     * Both sets start as null until set.
     */
    @JsonProperty("static")
    Set<String> staticBLLabels;
    @JsonProperty("dynamic")
    Set<String> dynamicBLLabels;

    public Set<String> getStaticBLLabels() {
        return staticBLLabels;
    }

    public TopicLabelsResultDto setStaticBLLabels(Set<String> staticBLLabels) {
        this.staticBLLabels = staticBLLabels;
        return this;
    }

    public Set<String> getDynamicBLLabels() {
        return dynamicBLLabels;
    }

    public TopicLabelsResultDto setDynamicBLLabels(Set<String> dynamicBLLabels) {
        this.dynamicBLLabels = dynamicBLLabels;
        return this;
    }
}
