/*
 * One review entry: path, title, numeric status, deadline and assignee.
 */
package com.adobe.fmdita.reports.pojo;

public class ReportReview {
    public String path;
    public String title;
    public long status;
    public String deadline;
    public String assignee;
}
