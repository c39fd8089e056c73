/*
 * Groups a row's link and review lists. Each list starts empty rather than null, so callers can
 * add to it directly.
 */
package com.adobe.fmdita.reports.pojo;

import java.util.ArrayList;
import java.util.List;

public class ReportsRowSummary {
    public List<ReportLink> xrefs = new ArrayList();
    public List<ReportLink> conrefs = new ArrayList();
    public List<ReportLink> multimedia = new ArrayList();
    public List<ReportLink> usedIn = new ArrayList();
    public List<ReportReview> reviews = new ArrayList();
}
