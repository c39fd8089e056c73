/*
 * Carries the paths of one asset copy as a plain mutable holder: the source path, destination
 * parent path and destination file name come in through the constructor, and every field can be
 * replaced later through its setter.
 */
package com.adobe.fmdita.xmleditor.dto;

public class AssetCopyDto {
    private String destParentPath, srcPath, createdFilePath, destFileName;

    public AssetCopyDto(String destParentPath, String srcPath, String destFileName) {
        this.destParentPath = destParentPath;
        this.srcPath = srcPath;
        this.destFileName = destFileName;
    }

    public String getDestParentPath() {
        return destParentPath;
    }

    public void setDestParentPath(String destParentPath) {
        this.destParentPath = destParentPath;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    /**
     * Returns null until setCreatedFilePath is called, because the constructor leaves this field
     * unset.
     */
    public String getCreatedFilePath() {
        return createdFilePath;
    }

    public void setCreatedFilePath(String createdFilePath) {
        this.createdFilePath = createdFilePath;
    }

    public String getDestFileName() {
        return destFileName;
    }

    public void setDestFileName(String destFileName) {
        this.destFileName = destFileName;
    }
}
