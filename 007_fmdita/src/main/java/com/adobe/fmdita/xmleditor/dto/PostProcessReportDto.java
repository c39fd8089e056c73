/*
 * Describes one entry of a post-processing report: an asset's title, path, file name and error
 * information, who last modified it and when, the post-processed time and a ReportType. Values
 * come from the seven-argument constructor or from setters. Most setters return the object for
 * chaining, but setReportType and setPostProcesedTime return void and so end a chain. No
 * constructor sets the report type; it stays null until setReportType is called.
 */
package com.adobe.fmdita.xmleditor.dto;

import com.adobe.fmdita.xmleditor.enums.ReportType;

public class PostProcessReportDto {


    private String title;
    private String path;
    private String fileName;
    private String errorInfo;
    private String lastModifiedBy;
    /**
     * Both times are kept as strings in whatever format the caller supplied; nothing here parses
     * or checks them.
     */
    private String lastModifiedTime;
    private String postProcesedTime;
    private ReportType reportType;

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public PostProcessReportDto() {

    }

    /**
     * Takes the seven string fields in declaration order and leaves the report type null.
     */
    public PostProcessReportDto(String title, String path, String fileName, String errorInfo, String lastModifiedBy, String lastModifiedTime, String postProcesedTime) {
        this.title = title;
        this.path = path;
        this.fileName = fileName;
        this.errorInfo = errorInfo;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedTime = lastModifiedTime;
        this.postProcesedTime = postProcesedTime;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public String getTitle() {
        return title;
    }

    public PostProcessReportDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPath() {
        return path;
    }

    public PostProcessReportDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PostProcessReportDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public PostProcessReportDto setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
        return this;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public PostProcessReportDto setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
        return this;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public PostProcessReportDto setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        return this;
    }

    public String getPostProcesedTime() {
        return postProcesedTime;
    }

    public void setPostProcesedTime(String postProcesedTime) {
        this.postProcesedTime = postProcesedTime;
    }
}
