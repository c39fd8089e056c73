/*
 * One linked item's path and uuid, with linkStatus starting true.
 */
package com.adobe.fmdita.reports.pojo;

public class ReportLink {
    public String path="";
    public String uuid="";
    public boolean linkStatus=true;
}
