package com.adobe.dxml.upload.conflicts.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * An uploaded file name and the existing file it clashes with.
 */
@Getter
@Builder
public class ConflictedFileDto {
    private final String name;
    private final String uuid;
    private final String existingFilePath;
    private final String existingFileName;
    private final String containingFolder;
    private final ConflictType conflictType;
    /**
     * Lombok names this getter isMovable(); builder fields left unset stay null or false.
     */
    private final boolean isMovable;
}
