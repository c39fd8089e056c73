/*
 * Pairs the uploaded content with its target path, which starts as folder plus name and can be
 * replaced later.
 */
package com.adobe.dxml.upload.wrapper.api.dto;

import org.apache.sling.api.request.RequestParameter;

/**
 * An upload: text data or a file, and where it goes (folder/fileName unless the path is set).
 */
public class AssetUploadDto {
    private final RequestParameter dataParam;
    private final RequestParameter file;
    private final String fileName;
    private String path;

    public AssetUploadDto(RequestParameter dataParam, RequestParameter file, String folder, String fileName) {
        this.dataParam = dataParam;
        this.file = file;
        this.fileName = fileName;
        // Joined with a single slash and nothing trimmed: folder /content/dam/docs and name a.dita
        // give /content/dam/docs/a.dita, while a folder ending in a slash gives a double slash.
        this.path = folder + "/" + fileName;
    }

    public RequestParameter getDataParam() {
        return dataParam;
    }

    public RequestParameter getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
