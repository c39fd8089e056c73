/*
 * Builds a reports table from visited paths by turning each path into a ReportsRow through a
 * ReportsRowAdapter and tallying the row's document state and missing items into the table totals.
 * The adapter is given the key space and a workflow session. Both are created on the first visit,
 * from that visit's JCR session, and reused for every later path.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.reports.adapters.ReportsRowAdapter;
import com.adobe.fmdita.reports.pojo.ReportsRow;
import com.adobe.fmdita.reports.pojo.ReportsTable;
import com.adobe.fmdita.visitors.Visitor;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;

import java.util.HashMap;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsTabVisitor implements Visitor {

    private ReportsTable table = new ReportsTable();
    private HashMap<String, String> keySpace;
    private WorkflowService wfService;
    private ReportsRowAdapter adapter;
    private static final Logger logger = LoggerFactory.getLogger(
            ReportsTabVisitor.class
    );
    private WorkflowSession wfSession;

    public ReportsTabVisitor(
            HashMap<String, String> keySpace,
            WorkflowService wfService
    ) {
        this.keySpace = keySpace;
        this.wfService = wfService;
    }

    @Override
    public void visit(String path, Session session) {
        if (wfSession == null) {
            wfSession = wfService.getWorkflowSession(session);
        }

        if (adapter == null) {
            adapter = new ReportsRowAdapter(keySpace, wfSession);
        }

        ReportsRow row = null;
        try {
            row = adapter.adapt(path, session);
        } catch (Exception e) {
            logger.warn(
                    "Error: Ignoring ReportsRow with path {} in visitor due to: ",
                    path,
                    e
            );
        }

        // A failed or null adaptation still counts toward totalCount and adds an empty ReportsRow,
        // so each visit adds exactly one row.
        if (row == null) {
            table.totalCount++;
            table.topics.add(new ReportsRow());
            return;
        }

        table.totalCount++;
        // States other than these three are counted only in totalCount.
        switch (row.docstate) {
            case "Reviewed":
                table.numReviewed++;
                break;
            case "In-Review":
                table.numInReview++;
                break;
            case "Draft":
                table.numInDraft++;
                break;
        }

        // A topic counts once if it has any missing multimedia or links; for example, 2 missing
        // links and 0 missing multimedia add 1, not 2.
        table.numMissingElements += (row.numMissingMultimedia + row.numMissingLinks) > 0 ? 1 : 0;

        table.topics.add(row);
    }

    @Override
    public String getJSON() {
        return gson.toJson(table);
    }

    @Override
    public String getName() {
        return "reports";
    }

    @Override
    public Object getObj() {
        return table;
    }

}
