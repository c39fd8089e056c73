/*
 * One topic's report entry. It starts invalid, with no error, empty strings, zero counts and an
 * empty summary.
 */
package com.adobe.fmdita.reports.pojo;

public class ReportsRow {
    public boolean valid = false;
    public String error = null;
    public String path = "";
    public String uuid = "";
    public String title = "";
    public String author = "";
    public String docstate = "";
    public int numMissingMultimedia;
    public int numMissingLinks;
    public long reviewStatus;
    public ReportsRowSummary summary = new ReportsRowSummary();
}
