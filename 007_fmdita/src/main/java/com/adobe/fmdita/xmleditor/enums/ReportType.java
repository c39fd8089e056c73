package com.adobe.fmdita.xmleditor.enums;

/**
 * This enum defines the requested report type
 * */
public enum ReportType {
    /**
     * Plain constants with no attached value; name() is the only string form.
     */
    ALL,
    QUEUED,
    SUCCESS,
    FAILED
}
