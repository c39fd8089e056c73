package com.adobe.dxml.upload.conflicts.dto;

/**
 * An uploaded file name that clashes with nothing, and the path it would get.
 */
public class NonConflictedFileDto {
    private final String name;
    private final String path;

    /**
     * Both values are kept as given; nothing here checks that path ends with name.
     */
    public NonConflictedFileDto(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
