/*
 * Returns one page of revert log entries for a repository path as a map with the keys logs,
 * referenceDate, offset and more. Folders are paged through DateHierarchyTraverser and
 * RevertLogsVisitor, which filter entries by content path date by date. A single file is matched
 * by a QueryBuilder search on the stored content identifier, newest timeStamp first. Both branches
 * build each entry with RevertLog.readfromNode, and the offset and referenceDate they return are
 * what a caller passes back to get the next page.
 */
package com.adobe.fmdita.revertlogs;

import com.adobe.fmdita.common.ClosableQuery;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchLogs {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchLogs.class);

    // fetch the revert log nodes for a particular path.
    public static Map<String, Object> fetch(Session session, String path, QueryBuilder queryBuilder, int offset, int numberOfVersions, int order, String referenceDate) {
        List<Map<String, String>> collectiveLogs = new ArrayList<>();

        Map<String, Object> revertLogData = new HashMap<>();

        try {

            // Any other node type, or a type check that fails, is handled as a file.
            if (isFolder(session.getNode(path))) {
                DateHierarchyTraverser traverser = new DateHierarchyTraverser(session, referenceDate, order, numberOfVersions, offset, path);
                RevertLogsVisitor visitor = new RevertLogsVisitor();
                traverser.traverse(visitor);
                revertLogData.put("logs", visitor.getObj());
                revertLogData.put("referenceDate", traverser.getRefDate());
                revertLogData.put("offset", traverser.getOffset());
                revertLogData.put("more", traverser.getmore());
                return revertLogData;
            }

             // for a file.
            
            String identifier = session.getNode(path).getIdentifier();
            Map<String, String> map = new HashMap<>();
            map.put("path", "/var/dxml/revertLogs");
            map.put("property", RevertLog.CONTENT_PATH);
            map.put("property.value", identifier);
            // A p.limit of -1 removes the result limit; paging is done by setStart and the counter
            // below.
            map.put("p.limit", "-1");
            map.put("orderby", "@timeStamp");
            map.put("orderby.sort", "desc");
            Query query = queryBuilder.createQuery(PredicateGroup.create(map), session);
            query.setStart(offset);
            Map<String, String> logData = new HashMap<>();

            try (ClosableQuery closableQuery = new ClosableQuery(query)) {
                SearchResult searchResult = closableQuery.getResults();
                for (Hit hit : searchResult.getHits()) {
                    String nodePath = hit.getPath();
                    // Hits whose node no longer exists are skipped and do not advance offset.
                    if (!session.nodeExists(nodePath)) {
                        continue;
                    }
                    logData = RevertLog.readfromNode(session, nodePath);
                    collectiveLogs.add(logData);
                    offset++;
                    numberOfVersions--;
                    // For example, numberOfVersions 5 stops after five entries are collected; a
                    // starting value of 0 or less never equals 0, so all remaining hits are read.
                    if (numberOfVersions == 0) {
                        break;
                    }
                }
            }

            revertLogData.put("logs", collectiveLogs);
            revertLogData.put("referenceDate", null);
            // The returned offset is the start offset plus the entries added; files always report
            // more as false and referenceDate as null.
            revertLogData.put("offset", offset);
            revertLogData.put("more", false);


        } catch (Exception e) {
            // The file branch fills the map only after the loop, so a failure here returns an
            // empty map.
            LOGGER.info("Error: collecting search results while fetching revert log nodes", e);
        }

        return revertLogData;
    }

	// Check whether node is a folder or not.
    private static boolean isFolder(Node fileNode) throws RepositoryException {
        try {
            if (fileNode.isNodeType("nt:folder") || fileNode.isNodeType("sling:Folder") || fileNode.isNodeType("sling:OrderedFolder")) {
                return true;
            }
        } catch (RepositoryException ex) {
            LOGGER.info("Error: in isFolder", ex);
        }
        return false;
    }
}
