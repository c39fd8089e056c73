/*
 * Records move results in two lists: plain names for files moved under their own name, and name
 * pairs for renamed ones.
 */
package com.adobe.dxml.upload.move.dto;

import com.adobe.dxml.upload.filename.dto.FileNameDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Files moved under their own name, and files moved under a new name.
 */
public class FileMoveDto {
    private final List<String> movedFiles = new ArrayList<>();
    private final List<FileNameDto> movedWithNameChangeFiles = new ArrayList<>();

    /**
     * Adds one name per call; entries keep call order.
     */
    public void addMovedFiles(String name) {
        movedFiles.add(name);
    }

    public void addMovedWithNameChangeFile(FileNameDto fileName) {
        movedWithNameChangeFiles.add(fileName);
    }

    public List<String> getMovedFiles() {
        return movedFiles;
    }

    public List<FileNameDto> getMovedWithNameChangeFiles() {
        return movedWithNameChangeFiles;
    }
}
