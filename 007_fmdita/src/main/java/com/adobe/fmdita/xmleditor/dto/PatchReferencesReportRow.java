/*
 * One row of a reference-patching report, with fixed column headers and a record whose values come
 * in the same order.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.LinkedList;
import java.util.List;

public class PatchReferencesReportRow {

    private String path;
    private String title;
    private String status;
    private String reason;

    public PatchReferencesReportRow(String path, String title, String status, String reason) {
        this.path = path;
        this.title = title;
        this.status = status;
        this.reason = reason;
    }

    /**
     * Builds a new array on each call, so changing the result does not affect later calls.
     */
    public static String[] getAllHeaders() {
        String[] strings = { "Asset", "Asset Path", "Status", "Reason" };
        return strings;
    }

    /**
     * Title comes before path to line up with the Asset and Asset Path headers; changing either
     * order misaligns the columns.
     */
    public List<String> getRecord() {
        List<String> list = new LinkedList<String>();
        list.add(title);
        list.add(path);
        list.add(status);
        list.add(reason);

        return list;
    }

}
