/*
 * Carries an incremental publish request: a map path, the topics and presets to publish, optional
 * full map and map lists, and a nodejs value. Jackson builds it through the annotated constructor.
 * That constructor marks mapPath, topics and presets as required, so Jackson rejects JSON that
 * omits them. The fluent setters return this so callers can chain them.
 */
package com.adobe.aem.guides.publish.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IncrementalPublishDto {

    private String mapPath;

    private List<String> topics;

    private List<String> presets;

    private String nodejs;

    private List<String> fullMaps;

    private List<String> maps;

    /**
     * fullMaps, maps and nodejs stay null when the JSON omits them; each list is stored by
     * reference as given.
     */
    @JsonCreator
    public IncrementalPublishDto(
            @JsonProperty(value = "mapPath", required = true)String mapPath,
            @JsonProperty(value = "topics", required = true)List<String> topics,
            @JsonProperty(value = "presets", required = true)List<String> presets,
            @JsonProperty(value = "fullMaps") List<String> fullMaps,
            @JsonProperty(value = "maps") List<String> maps,
            @JsonProperty(value = "nodejs") String nodejs) {
        this.mapPath = mapPath;
        this.topics = topics;
        this.presets = presets;
        this.nodejs = nodejs;
        this.fullMaps = fullMaps;
        this.maps = maps;
    }

    public String getMapPath() {
        return mapPath;
    }

    public IncrementalPublishDto setMapPath(String mapPath) {
        this.mapPath = mapPath;
        return this;
    }

    /**
     * Getters return the stored list itself, so a caller's changes to it show up in this object.
     */
    public List<String> getTopics() {
        return topics;
    }

    public IncrementalPublishDto setTopics(List<String> topics) {
        this.topics = topics;
        return this;
    }

    public List<String> getPresets() {
        return presets;
    }

    public IncrementalPublishDto setPresets(List<String> presets) {
        this.presets = presets;
        return this;
    }

    public String getNodejs() {
        return nodejs;
    }

    public IncrementalPublishDto setNodejs(String nodejs) {
        this.nodejs = nodejs;
        return this;
    }

    public List<String> getFullMaps() {
        return fullMaps;
    }

    public IncrementalPublishDto setFullMaps(List<String> fullMaps) {
        this.fullMaps = fullMaps;
        return this;
    }

    public List<String> getMaps() {
        return maps;
    }

    public IncrementalPublishDto setMaps(List<String> maps) {
        this.maps = maps;
        return this;
    }

    /**
     * The no-argument constructor leaves every field null; fill it with the chained setters.
     */
    public IncrementalPublishDto() {
    }

}
