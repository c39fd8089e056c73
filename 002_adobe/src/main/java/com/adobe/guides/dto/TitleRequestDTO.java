package com.adobe.guides.dto;

/**
 * Path of a topic and the version whose title is asked for (empty for the current one).
 */
public class TitleRequestDTO {
    /**
     * Both are set only in the constructor, so the object can't change afterwards.
     */
    private final String path;
    private final String version;

    public TitleRequestDTO(String path, String version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }
}
