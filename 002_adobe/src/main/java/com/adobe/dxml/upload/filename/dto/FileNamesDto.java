/*
 * Accumulates name pairs in one list; the getter returns that same list, and entries keep the
 * order they were added in.
 */
package com.adobe.dxml.upload.filename.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Original and unique names, in request order.
 */
public class FileNamesDto {
    private final List<FileNameDto> fileNames = new ArrayList<>();

    public void add(FileNameDto fileName) {
        fileNames.add(fileName);
    }

    public List<FileNameDto> getFileNames() {
        return fileNames;
    }
}
