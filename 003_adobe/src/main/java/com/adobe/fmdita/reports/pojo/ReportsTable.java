/*
 * Report totals and topic rows; the counters start at zero and the topic list starts empty.
 */
package com.adobe.fmdita.reports.pojo;

import java.util.ArrayList;
import java.util.List;

public class ReportsTable {
    public int totalCount;
    public int numMissingElements;
    public int numInDraft;
    public int numInReview;
    public int numReviewed;
    public List<ReportsRow> topics = new ArrayList();
}
