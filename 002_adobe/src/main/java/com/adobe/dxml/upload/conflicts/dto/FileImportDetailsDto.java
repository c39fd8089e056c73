/*
 * Collects the results of an upload check in two lists that callers fill one file at a time.
 */
package com.adobe.dxml.upload.conflicts.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploaded files split into those that clash with existing files and those that don't.
 */
public class FileImportDetailsDto {
    /**
     * Both lists start empty and are never replaced. The getters hand out these same lists, so
     * entries keep insertion order and a change made through a getter shows in the DTO.
     */
    private final List<ConflictedFileDto> conflictedFiles = new ArrayList<>();
    private final List<NonConflictedFileDto> nonConflictedFiles = new ArrayList<>();

    public void addConflictedFile(ConflictedFileDto conflictedFile) {
        conflictedFiles.add(conflictedFile);
    }

    public void addNonConflictedFile(NonConflictedFileDto nonConflictedFile) {
        nonConflictedFiles.add(nonConflictedFile);
    }

    public List<ConflictedFileDto> getConflictedFiles() {
        return conflictedFiles;
    }

    public List<NonConflictedFileDto> getNonConflictedFiles() {
        return nonConflictedFiles;
    }
}
