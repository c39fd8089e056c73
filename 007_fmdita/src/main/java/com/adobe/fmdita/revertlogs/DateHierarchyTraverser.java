/*
 * Pages through revert log entries that belong to one folder, walking the day folders under
 * /var/dxml/revertLogs one date at a time. The constructor reads every year/month/day path into
 * dateHierarchy. traverse then starts at referenceDate, or at one end of that list when it is
 * null, and gathers matching entry paths with getPaths until count is used up, moving between
 * dates with findSibling. traverse updates offset, referenceDate and more, and the caller reads
 * them afterwards to resume the next page. traverse also consumes count and startIndex, so a
 * second call on the same instance starts from the values the first call left.
 */
package com.adobe.fmdita.revertlogs;

import com.adobe.fmdita.reports.traversers.NodeListTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

import org.apache.jackrabbit.oak.commons.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateHierarchyTraverser implements Traverser {

    private String referenceDate;
    /**
     * A value of 0 walks dateHierarchy from its end toward its start and reverses each date's
     * child order; any other value walks forward in child order.
     */
    private int order;
    private int nodesCount;
    private int offset;
    /**
     * Position within the first date's filtered entries where the page begins; findSibling resets
     * it to 0 once traversal moves past the starting date.
     */
    private int startIndex;
    /**
     * Number of entries still wanted; it drops by the size of each date's window.
     */
    private int count;
    private Session session;
    private String folderPath;
    private List<String> dateHierarchy;
    /**
     * Stays true unless the date list runs out before count reaches zero.
     */
    private Boolean more;

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreLogs.class);

    public DateHierarchyTraverser(Session session, String referenceDate, int order, int nodesCount, int offset, String folderPath) {

        this.referenceDate = referenceDate;
        this.session = session;
        this.order = order;
        this.nodesCount = nodesCount;
        this.offset = offset;
        this.folderPath = folderPath;
        // session must already be assigned because findDateHierarchy reads the repository through
        // it.
        this.dateHierarchy = findDateHierarchy();
        this.startIndex = offset;
        this.count = nodesCount;
        this.more = true;

    }


    @Override
    public void traverse(Visitor visitor) {

        // When referenceDate is null, the first pass fetches nothing and findSibling picks the
        // starting end of the list.
        String datePath = referenceDate;
        List<String> traversalPaths = new ArrayList<>();

        while (count > 0) {
            // if a new datepath is stored in datePath, update reference date.
            referenceDate = datePath;
            if (datePath != null) {
                String path = PathUtils.concat("/var/dxml/revertLogs", datePath);
                List<String> nodePaths = getPaths(path);
                traversalPaths.addAll(nodePaths);
                // reduces the number of nodes still to be fetched.
                count -= nodePaths.size();
            }
            if (count <= 0) {
                break;
            }
            // finds sibling date.
            datePath = findSibling(datePath);
            // No date is left in the chosen direction, so more becomes false and referenceDate
            // keeps the last date that was read.
            if (datePath == null) {
                more = false;
                break;
            }
        }

        // The paths from all visited dates, in traversal order, go to NodeListTraverser together
        // with the visitor.
        String[] paths = traversalPaths.toArray(new String[0]);
        NodeListTraverser nodeListTraverser = new NodeListTraverser(paths, session);
        nodeListTraverser.traverse(visitor);

    }

   // Get paths of the revert log nodes whose content lies under the given folder
    private List<String> getPaths(String nodePath) {

        List<String> nodePaths = new ArrayList<>();

        try {
            Node node = session.getNode(nodePath);
            NodeIterator iter = node.getNodes();
            while (iter.hasNext()) {
                Node revertNode = iter.nextNode();
                if (revertNode.hasProperty(RevertLog.CONTENT_PATH)) {
                    String identifier = revertNode.getProperty(RevertLog.CONTENT_PATH).getValue().toString();
                    String contentPath;
                    try {
                        // An identifier that no longer resolves to a node drops that entry.
                        contentPath = session.getNodeByIdentifier(identifier).getPath();
                    } catch (ItemNotFoundException e) {
                        continue;
                    }
                    if (contentPath.startsWith(this.folderPath)) {
                        if (order == 0) {
                            // Inserting at index 0 reverses the repository child order for order
                            // 0.
                            nodePaths.add(0, revertNode.getPath());
                        } else {
                            nodePaths.add(revertNode.getPath());
                        }
                    }
                }
            }

            // The local offset shadows the field and marks the window end. For example, startIndex
            // 3, count 5 and 6 matches give entries 3 to 5 and a field offset of 6; with 10
            // matches they give entries 3 to 7 and an offset of 8.
            int offset = startIndex + count;
            int nodeSize = nodePaths.size();
            if (nodeSize < offset) {
                nodePaths = nodePaths.subList(startIndex, nodeSize);
                this.offset = nodeSize;
                return nodePaths;
            } else {
                nodePaths = nodePaths.subList(startIndex, offset);
                this.offset = offset;
                return nodePaths;
            }
        } catch (Exception ex) {
            // If the date node cannot be read, the error is logged and an empty list is returned.
            LOGGER.info("Error: in fetching revert logs for folder", ex);
        }
        return nodePaths;
    }

    // Returns the year/month/day paths below /var/dxml/revertLogs
    private List<String> findDateHierarchy() {

        // Paths are relative, as year/month/day, exactly three levels deep and in repository child
        // order; on an error the dates gathered so far are kept.
        List<String> paths = new ArrayList<>();

        try {
            String datePath;

            Node revertLogsNode = session.getNode("/var/dxml/revertLogs");
            NodeIterator yearIter = revertLogsNode.getNodes();
            while (yearIter.hasNext()) {

                Node yearNode = yearIter.nextNode();
                String yearName = yearNode.getName();
                NodeIterator monthIter = yearNode.getNodes();
                while (monthIter.hasNext()) {
                    Node monthNode = monthIter.nextNode();
                    String monthName = monthNode.getName();
                    NodeIterator dateIter = monthNode.getNodes();
                    while (dateIter.hasNext()) {
                        Node dateNode = dateIter.nextNode();
                        String dateName = dateNode.getName();
                        datePath = PathUtils.concat(yearName, monthName);
                        datePath = PathUtils.concat(datePath, dateName);
                        paths.add(datePath);
                    }
                }
            }
            return paths;
        } catch (Exception ex) {
            LOGGER.warn("Error: in fetching dates", ex);
        }
        return paths;
    }

    /**
     * With no current date, order 0 starts from the last date and any other order from the first;
     * on an empty hierarchy null is returned.
     */
    private String findSibling(String datePath) {

        if (dateHierarchy.isEmpty()) {
            return null;
        }
        // A date that is not in the list gives -1.
        int index = dateHierarchy.indexOf(datePath);
        if (order == 0) {
            if (datePath == null || datePath.isEmpty()) {
                return dateHierarchy.get((dateHierarchy.size() - 1));
            }
			// following dates are read from their first entry
            startIndex = 0;
            // indexOf gives -1 for a date not in the hierarchy, which ends the search like the first date.
            return ((index <= 0) ? null : dateHierarchy.get(index-1));
        }
        if (datePath == null || datePath.isEmpty()) {
            return dateHierarchy.get(0);
        }
        // For forward order an index of -1 is never size-1, so a date that is not in the list
        // yields the first date.
        startIndex = 0;
        return ((index == dateHierarchy.size() - 1) ? null : dateHierarchy.get(index + 1));
    }

    /**
     * After traverse this is the window end within referenceDate's entries, or the constructor's
     * offset if no date was fetched.
     */
    public int getOffset() {
        return offset;
    }

    public String getRefDate() {
        return referenceDate;
    }

    public Boolean getmore() {
        return more;
    }
}
