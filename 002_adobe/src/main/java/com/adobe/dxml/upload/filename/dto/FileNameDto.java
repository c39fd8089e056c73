package com.adobe.dxml.upload.filename.dto;

/**
 * A file name as given and the name it gets in the folder.
 */
public class FileNameDto {
    private final String originalName;
    private final String newName;

    /**
     * Immutable pair; both values are kept as given, null included.
     */
    public FileNameDto(String originalName, String newName) {
        this.originalName = originalName;
        this.newName = newName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getNewName() {
        return newName;
    }
}
