/*
 * Immutable record of a path and its queued time. Jackson builds it from the path and queuedTime
 * JSON properties through the annotated constructor, so the fields stay final with no setters.
 */
package com.adobe.fmdita.xmleditor.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PostProcessResultDto {

    private final String path;
    private final long queuedTime;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public PostProcessResultDto(@JsonProperty("path") String path, @JsonProperty("queuedTime") long queuedTime) {
        this.path = path;
        this.queuedTime = queuedTime;
    }

    public String getPath() {
        return path;
    }

    public long getQueuedTime() {
        return queuedTime;
    }
}
