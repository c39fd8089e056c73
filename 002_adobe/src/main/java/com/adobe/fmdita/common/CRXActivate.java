/*
 * Builds a temporary content package from a JSON rule set and can replicate it. execute puts every
 * rule's paths into one shared DefaultWorkspaceFilter: regex matches under the root
 * (processNodeQueries, traverse), path values read from nodes that XPath property queries find
 * (processPropertyQueries), or, when a rule has neither list, the root itself if
 * hasUnpublishedChanges allows. The package is then created and assembled. With activate set,
 * activate stamps cq:Page roots, replicates synchronously, deletes the package on the target and
 * removes it locally. triggerReplicationNotificationEvent posts an OSGi event and, on success,
 * records the activation time that hasUnpublishedChanges later compares with the published time.
 */
package com.adobe.fmdita.common;

import com.adobe.aem.guides.service.bulkactivation.ReplicationResultListener;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.replication.Agent;
import com.day.cq.replication.AgentFilter;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationException;
import com.day.cq.replication.ReplicationOptions;
import com.day.cq.replication.ReplicationResult;
import com.day.cq.replication.Replicator;
import com.google.common.annotations.VisibleForTesting;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.vault.fs.api.ImportMode;
import org.apache.jackrabbit.vault.fs.api.PathFilterSet;
import org.apache.jackrabbit.vault.fs.config.DefaultWorkspaceFilter;
import org.apache.jackrabbit.vault.packaging.JcrPackage;
import org.apache.jackrabbit.vault.packaging.JcrPackageManager;
import org.apache.jackrabbit.vault.packaging.PackagingService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  Class to execute Arbitrary Bulk Activation command
 */
public class CRXActivate {

    public static final Logger log = LoggerFactory.getLogger(CRXActivate.class);
    /**
     * This one session drives every query, node read, package operation, replication call and save
     * in the class, and it supplies the user id put on the event.
     */
    private final Replicator replicator;
    private final Session session;

    /**
     * Topic of the OSGi event built by getEventInstance; the messageType and action values below
     * go into that event's properties.
     */
    private static final String REPLICATION_COMPLETE_EVENT = "com/adobe/fmdita/replication/complete";
    private static final String MESSAGE_TYPE = "REPLICATION";
    private static final String REPLICATION_ACTION = "BulkReplicate";

    public CRXActivate(Replicator replicator, Session session) {
        this.replicator = replicator;
        this.session = session;
    }

    /**
     * Accepts jsonStr in following format:
     * {
     * 'activate': true, // whether the assembled package should be replicated
     * 'rules': [
     * {
     * rootPath: '/var/dxml/metadata/datastore',
     * mode: 'merge', // can be merge/replace/update, default - replace
     * nodeQueries: [/dms/ids/b1f8453f73cfa19aa90b3e93a03ff5db02c38781/.*],
     * propertyQueries: [{
     * query: //cq:tags,
     * property: cq:tags
     * }]
     * },
     * ...
     * ]
     * <p>
     * }
     */
    public void execute(String jsonStr, String activationTarget, PrintWriter writer) {
        // Any exception from parsing, querying, packaging or replication ends here as an error
        // line plus "Bulk Activation : FAILURE". The finally block closes the writer in every
        // case, so it is closed when execute returns.
        try {
            // Collects the user, root paths, import mode, action and target, and is handed to the
            // replication listener created in activate.
            ReplicateEventDto replicateEventDto = new ReplicateEventDto();
            replicateEventDto.setUserId(session.getUserID());
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            List<String> cqPages = new ArrayList<String>();
            JSONObject jsonObj = new JSONObject(jsonStr);
            // activate defaults to false, in which case the package is only built. A missing
            // "rules" array throws and is reported as a failure.
            boolean activate = jsonObj.optBoolean("activate", false);
            JSONArray rules = jsonObj.getJSONArray("rules");
            write(writer, new StringBuilder().append("Rules ").append(rules.toString()).toString());
            DefaultWorkspaceFilter dwf = new DefaultWorkspaceFilter();
            for (int i = 0; i < rules.length(); i++) {
                // If There are no queries, then we will always publish complete rootPath,
                // Otherwise, we will use propertyQuery or nodeQueries to get the paths to be
                // added to package.
                boolean includeRootPath = true;
                write(writer, new StringBuilder().append("Rule ").append(i).toString());
                JSONObject rule = rules.getJSONObject(i);
                String rootPath = rule.getString("rootPath");
                write(writer, new StringBuilder().append("Root path ").append(rootPath).toString());
                ImportMode mode = getImportMode(rule);
                write(writer, new StringBuilder().append("Import Mode ").append(mode.name()).toString());
                replicateEventDto.addToRootPath(rootPath).setImportMode(mode);
                JSONArray nodeQueries = rule.optJSONArray("nodeQueries");
                // A present nodeQueries array, even an empty one, stops the root path from being
                // added; with [] the rule adds nothing unless propertyQueries do.
                if (nodeQueries != null) {
                    includeRootPath = false;
                    processNodeQueries(writer, nodeQueries, rootPath, mode, dwf);
                } else {
                    write(writer, "No node queries found");
                }
                // Query based on property
                // example:
                // query: //cq:tags, property: cq:tags
                JSONArray queries = rule.optJSONArray("propertyQueries");
                if (queries != null) {
                    includeRootPath = false;
                    processPropertyQueries(writer, queries, rootPath, queryManager, mode, dwf);
                } else {
                    write(writer, "No property queries found");
                }
                // The root itself is packaged only for rules without any query list, and the
                // datastore root only when it was published after its last activation.
                if (includeRootPath) {
                    if (hasUnpublishedChanges(rootPath, session, writer, activationTarget)) {
                        // Only roots that are cq:Page nodes are recorded for replication
                        // properties, and only when activating; in that case getNode throws for a
                        // missing root and the whole run fails.
                        if (activate && session.getNode(rootPath).isNodeType("cq:Page")) {
                            cqPages.add(rootPath);
                        }
                        PathFilterSet pfs = new PathFilterSet(rootPath);
                        pfs.setImportMode(mode);
                        write(writer, new StringBuilder().append("Adding root path ").append(rootPath).toString());
                        dwf.add(pfs);
                    }
                }
            }
            write(writer, "Creating package..");
            // A random UUID as the package name under the fixed group gives each run its own
            // package node.
            String uuid = UUID.randomUUID().toString();
            JcrPackageManager pkgMgr = PackagingService.getPackageManager(session);
            JcrPackage pkg = pkgMgr.create("com.adobe.fmdita.activation", uuid);
            // The true flag saves the definition with the filter at once, before assemble reads
            // it.
            pkg.getDefinition().setFilter(dwf, true);
            pkgMgr.assemble(pkg, null);
            replicateEventDto.setAction(REPLICATION_ACTION);
            write(writer, new StringBuilder().append("Package created and assembled at ").append(pkg.getNode().getPath()).toString());
            replicateEventDto.setActivationTarget(activationTarget);
            // Without activate, the assembled package stays in the repository; only activate
            // removes it.
            if (activate) {
                activate(writer, replicateEventDto, cqPages, pkg, pkgMgr);
            }
        } catch (Exception e) {
            log.error("Error while executing CRXActivate : ", e);
            write(writer, new StringBuilder().append("Error : ").append(e.getMessage()).toString());
            write(writer, "Bulk Activation : FAILURE");
        } finally {
            writer.flush();
            writer.close();
        }
    }

    /**
     * Returns REPLACE unless the rule's mode is "merge" or "update", compared ignoring case. For
     * example, "Merge" gives MERGE, while a missing key or other text such as "overwrite" gives
     * REPLACE.
     */
    private static ImportMode getImportMode(JSONObject rule) {
        ImportMode mode = ImportMode.REPLACE;
        if (rule.optString("mode", null) != null) {
            String mode1 = rule.optString("mode", "");
            if (mode1.equalsIgnoreCase("merge")) {
                mode = ImportMode.MERGE;
            } else if (mode1.equalsIgnoreCase("update")) {
                mode = ImportMode.UPDATE;
            }
        }
        return mode;
    }

    /**
     * Only for the "preview" target is the agent set narrowed, to agents whose id is exactly
     * "preview"; any other target keeps the replicator's default agent choice.
     */
    private void updateActivationAgent(ReplicationOptions options, ReplicateEventDto replicateEventDto) {
        if ("preview".equals(replicateEventDto.getActivationTarget())) {
            options.setFilter(new AgentFilter() {
                @Override
                public boolean isIncluded(Agent agent) {
                    return agent.getId().equals("preview");
                }
            });
        }
    }

    /**
     * Runs in a fixed order: options and listener, replication properties, synchronous ACTIVATE of
     * the package node, then DELETE on the target and local removal. The temporary package
     * therefore does not stay on either side.
     */
    private void activate(PrintWriter writer, ReplicateEventDto replicateEventDto, List<String> cqPages, JcrPackage
            pkg, JcrPackageManager pkgMgr)
            throws ReplicationException, RepositoryException {
        ReplicationOptions options = new ReplicationOptions();
        ReplicationResultListener listener = new ReplicationResultListener(writer, replicateEventDto, this);
        updateActivationAgent(options, replicateEventDto);
        // Synchronous replication makes the replicate call return after delivery, so the
        // listener's results are ready when they are read right after.
        options.setSynchronous(true);
        // With status updates suppressed, the cq:Page roots get cq:lastReplicated and related
        // properties by hand from setReplicationProperties.
        options.setSuppressStatusUpdate(true);
        options.setListener(listener);
        // A failure to stamp the pages is logged and written out but does not stop replication.
        try {
            setReplicationProperties(cqPages, session, writer);
        } catch (Exception e) {
            log.error("Error while setting replication properties : ", e);
            write(writer, new StringBuilder().append("Unable to set replication properties due to ").append(e.getMessage()).toString());
        }
        write(writer, "Replicating...");
        replicator.replicate(session, ReplicationActionType.ACTIVATE, pkg.getNode().getPath(), options);
        Map<Agent, ReplicationResult> allResults = listener.getResults();
        log.debug("Listener results {} ", allResults);
        write(writer, "Replication complete");
        // This DELETE is sent without the options, so neither the preview agent filter nor the
        // listener applies to it.
        replicator.replicate(session, ReplicationActionType.DELETE, pkg.getNode().getPath());
        pkgMgr.remove(pkg);
        write(writer, "Removed temporary packages");
    }

    private void processPropertyQueries(PrintWriter writer, JSONArray queries, String rootPath, QueryManager queryManager, ImportMode
            mode, DefaultWorkspaceFilter dwf) throws JSONException, RepositoryException, UnsupportedEncodingException {

        write(writer, new StringBuilder().append("//*[@ ").append(queries.toString()).toString());

        for (int k = 0; k < queries.length(); k++) {
            JSONObject queryObj = queries.getJSONObject(k);
            String queryProp = queryObj.getString("property");
            String queryStr = new StringBuilder().append("/jcr:root").append(ISO9075.encodePath(rootPath)).append(encodeQuery(queryObj.getString("query"))).toString();
            write(writer, new StringBuilder().append("Processing property query ").append(queryStr).toString());
            Query query = queryManager.createQuery(queryStr, Query.XPATH);
            QueryResult result = query.execute();
            NodeIterator nodes = result.getNodes();
            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                if (!node.hasProperty(queryProp))
                    continue;
                Property prop = node.getProperty(queryProp);
                if (prop.isMultiple()) {
                    for (Value value : prop.getValues()) {
                        PathFilterSet qpfs = new PathFilterSet();
                        // URL decoding turns "%20" and also "+" into a space, so a stored
                        // "/content/a+b" becomes "/content/a b".
                        String path = URLDecoder.decode(value.getString(), StandardCharsets.UTF_8.name());
                        write(writer, new StringBuilder().append("Adding path ").append(path).toString());
                        qpfs.setRoot(path);
                        qpfs.setImportMode(mode);
                        dwf.add(qpfs);
                    }
                } else {
                    Value value = prop.getValue();
                    PathFilterSet qpfs = new PathFilterSet();
                    String path = URLDecoder.decode(value.getString(), StandardCharsets.UTF_8.name());
                    write(writer, new StringBuilder().append("Adding path ").append(path).toString());
                    qpfs.setRoot(path);
                    qpfs.setImportMode(mode);
                    dwf.add(qpfs);
                }
            }
        }
    }

    /**
     * Each entry is first tried as a literal suffix of rootPath, with no separator added, so
     * entries start with "/". If that node exists it is added directly; otherwise the entry
     * becomes a regex for one shared traversal. The Set drops duplicate paths before filters are
     * added.
     */
    private void processNodeQueries(PrintWriter writer, JSONArray nodeQueries, String rootPath, ImportMode mode, DefaultWorkspaceFilter
            dwf) throws Exception {
        write(writer, new StringBuilder().append("nodeQueries ").append(nodeQueries.toString()).toString());
        List<Pattern> patterns = new ArrayList<Pattern>();
        Set<String> paths = new HashSet<>();
        for (int j = 0; j < nodeQueries.length(); j++) {
            String nodeQuery = nodeQueries.getString(j);
            write(writer, new StringBuilder().append("Processing node query ").append(nodeQuery).toString());
            try {
                if (session.nodeExists(new StringBuilder().append(rootPath).append(nodeQuery).toString())) {
                    write(writer, new StringBuilder().append("Node with path ").append(rootPath)
                            .append(nodeQuery).append(" exists. Adding path directly instead of traversing ")
                            .toString());
                    paths.add(new StringBuilder().append(rootPath).append(nodeQuery).toString());
                    continue;
                }
            } catch (Exception e) {
                // An entry that is not a valid path, such as ".*", can make nodeExists throw. It
                // is only logged, and the entry falls through to regex compilation, where bad
                // regex syntax throws and fails the run.
                log.warn("Error", e);
            }
            Pattern p = Pattern.compile(nodeQuery);
            patterns.add(p);
        }
        if (!patterns.isEmpty()) {
            traverse(patterns, rootPath, rootPath, paths, session);
        }
        for (String path : paths) {
            write(writer, new StringBuilder().append("Adding path ").append(path).toString());
            PathFilterSet pfs = new PathFilterSet(path);
            pfs.setImportMode(mode);
            dwf.add(pfs);
        }
    }

    /**
     * True when a time needed for the target is missing. For "preview" these are the published and
     * preview-activated times, and for "publish" the published and activated times. Any other
     * target gives false, and any repository error gives true.
     */
    boolean publishedOrActivatedTimeMissing(String activationTarget, Node node) {
        try {
            if ("preview".equals(activationTarget) && (!node.hasProperty("guides-last-published-time") ||
                    !node.hasProperty("guides-last-preview-activated-time"))) {
                return true;
            } else if ("publish".equals(activationTarget) && (!node.hasProperty("guides-last-published-time") ||
                    !node.hasProperty("guides-last-activated-time"))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("Error in checking published or activated time missing. Will publish the root node.");
            return true;
        }
    }

    /**
     * Reads the preview activation time for "preview" and the standard one for every other target.
     * On any error it returns 1, which is below any real published time, so the root is
     * republished.
     */
    long getActivatedTime(String activationTarget, Node node) {
        try {
            return "preview".equals(activationTarget) ? node.getProperty("guides-last-preview-activated-time").getLong() :
                    node.getProperty("guides-last-activated-time").getLong();
        } catch (Exception e) {
            log.warn("Error in getting activated time. Will publish the root node.");
            return 1;
        }

    }

    /**
     * Only the datastore root is gated; every other path returns true. For the datastore,
     * published 2000 and activated 1500 give true, while activated 2500, or an equal 2000, gives
     * false and writes a skip line. Any exception, such as a missing published time for an unknown
     * target, gives true.
     */
    @VisibleForTesting
    boolean hasUnpublishedChanges(String rootPath, Session session, PrintWriter writer, String activationTarget){
        try {
            if (!"/var/dxml/metadata/datastore".equals(rootPath)) {
                return true;
            }
            Node node = session.getNode(rootPath);
            if (publishedOrActivatedTimeMissing(activationTarget, node)){
                log.info("published or activated time missing. Will publish again");
                return true;
            }
            long publishedTime = node.getProperty("guides-last-published-time").getLong();
            long activatedTime = getActivatedTime(activationTarget, node);

            if (activatedTime < publishedTime) {
                log.info("Activation time is older than publishing time. Will publish again");
                return true;
            } else {
                log.info("Publishing time is older than activation time. Will NOT publish again");
                write(writer, new StringBuilder().append("No change in ").append(rootPath).append(" from last publishing. Skipping.").toString());
            }
            return false;
        } catch (Exception e) {
            log.warn("Error in checking for new changes. Will publish the root node.");
            return true;
        }
    }

    /**
     * Writes the current milliseconds to the preview or standard activation property without
     * saving, because the caller saves. A failure is only logged.
     */
    void setActivationTime(String activationTarget, Node node) {
        try {
            if ("preview".equals(activationTarget)) {
                node.setProperty("guides-last-preview-activated-time", System.currentTimeMillis());
            } else {
                node.setProperty("guides-last-activated-time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            log.warn("Error in updating last activated time");
        }
    }

    /**
     * Does nothing unless the run's root paths include the datastore root. Otherwise it reads that
     * node, stamps the target's activation time and saves, all inside one
     * RetriableRepoOps.commitWithRetry lambda.
     */
    @VisibleForTesting
    void updateActivationTime(Set<String> rootPaths, String activationTarget, Session session) {
        if (!rootPaths.contains("/var/dxml/metadata/datastore")) {
            return;
        }
        new RetriableRepoOps<Boolean>(session).commitWithRetry(
                () -> {
                    Node node = session.getNode("/var/dxml/metadata/datastore");
                    setActivationTime(activationTarget, node);
                    session.save();
                    log.info("Saved activation date to {} successfully", "/var/dxml/metadata/datastore");
                    return true;
                }
        );
    }


    /**
     * Prefixes the message with the local time as dd-MM-yyyy HH:mm:ss, logs it at info and flushes
     * after each line, so progress reaches the reader while the run continues.
     */
    public static void write(PrintWriter writer, String msg) {
        LocalDateTime dateTime = LocalDateTime.now();

        //Format the datetime object as a string variable
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        String formattedDateTime = dateTime.format(formatter);
        log.info(msg);
        writer.println(new StringBuilder().append(formattedDateTime).append(": ").append(msg).toString());
        writer.flush();

    }

    /**
     * Depth-first walk of the whole subtree under basePath. The relative path is the path with the
     * basePath text removed: base /var/x and path /var/x/dms/ids/a give /dms/ids/a, and the root
     * itself gives "". matches() needs the whole relative path to match, and children are still
     * visited after a match.
     */
    private void traverse(List<Pattern> patterns, String path, String basePath, Set<String> paths, Session session) throws Exception {
        String relPath = path.replace(basePath, "");
        for (Pattern p : patterns) {
            if (p.matcher(relPath).matches()) {
                paths.add(path);
            }
        }
        Node node = session.getNode(path);
        NodeIterator iter = node.getNodes();
        while (iter.hasNext()) {
            traverse(patterns, iter.nextNode().getPath(), basePath, paths, session);
        }
    }

    /**
     * Replaces helper calls written in the query text with their encoded argument, in four passes:
     * encodePath, encodeName, escapeJcr, escapeSearch. For example, encodePath('/content/my site')
     * becomes ISO9075.encodePath of "/content/my site". Each argument ends at the first "')".
     */
    private String encodeQuery(String query) {
        query = replaceWith(query, "encodePath\\('(.*?)'\\)", ISO9075::encodePath);
        query = replaceWith(query, "encodeName\\('(.*?)'\\)", ISO9075::encode);
        query = replaceWith(query, "escapeJcr\\('(.*?)'\\)", Text::escapeIllegalJcrChars);
        query = replaceWith(query, "escapeSearch\\('(.*?)'\\)", Text::escapeIllegalXpathSearchChars);
        return query;
    }

    /**
     * quoteReplacement keeps "$" and "\" in the encoded text from being read as group references;
     * with no match the query comes back unchanged.
     */
    private String replaceWith(String query, String regex, Encoder encoder) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(query);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(encoder.encode(m.group(1))));
        }
        m.appendTail(sb); // append the tail string
        return sb.toString();
    }

    /**
     * Single-method interface, so the ISO9075 and Text methods can be passed as method references.
     */
    private interface Encoder {
        String encode(String input);
    }

    /**
     * Stamps each page's jcr:content with the user, an ISO-8601 time with offset stored as a
     * string, and action "Activate", saving after each page. Pages stamped before a failure stay
     * saved. Any error, such as a missing jcr:content, is wrapped in ApplicationException.
     */
    private void setReplicationProperties(List<String> cqPages, Session session, PrintWriter writer) throws ApplicationException {
        try {
            for (String page : cqPages) {
                write(writer, new StringBuilder().append("Setting replication properties on ").append(page).toString());
                Node node = session.getNode(page);
                Node jcrContent = node.getNode("jcr:content");
                jcrContent.setProperty("cq:lastReplicatedBy", session.getUserID());
                jcrContent.setProperty("cq:lastReplicated",
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                jcrContent.setProperty("cq:lastReplicationAction", "Activate");
                session.save();
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to set replication properties", e);
        }
    }

    public static Event getEventInstance(Map<String, String> properties) {
        return new Event(REPLICATION_COMPLETE_EVENT, properties);
    }

    /**
     * Serializes paths and result to JSON, sends the event through ReferenceManagement.eventAdmin,
     * and records the activation time only if the result reports success. Any exception, such as a
     * null import mode at toString, is logged and skips the remaining steps, so the time is then
     * not recorded.
     */
    public void triggerReplicationNotificationEvent(ReplicateEventDto replicationEventDto) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Sending replicate complete event for {} ", JsonUtils.getInstance().getJson(replicationEventDto));
            }

            Map<String, String> properties = new HashMap<>(); //NOSONAR
            properties.put("paths", JsonUtils.getInstance().getJson(replicationEventDto.getRootPaths()));
            properties.put("messageType", MESSAGE_TYPE);
            properties.put("action", replicationEventDto.getAction());
            properties.put("user", replicationEventDto.getUserId());
            properties.put("result", JsonUtils.getInstance().getJson(replicationEventDto.getReplicationResult()));
            properties.put("importMode", replicationEventDto.getImportMode().toString());
            properties.put("agentId", replicationEventDto.getAgentID());
            properties.put("activationTarget", replicationEventDto.getActivationTarget());
            log.info("Sending conversion complete event for path {}", replicationEventDto.getRootPaths());

            Event replicationCompleteEvent = getEventInstance(properties);
            ReferenceManagement.eventAdmin.sendEvent(replicationCompleteEvent);
            if (replicationEventDto.getReplicationResult().isSuccess()) {
                updateActivationTime(replicationEventDto.getRootPaths(), replicationEventDto.getActivationTarget(), session);
            }
        } catch (Exception e) {
            log.error("Error: Failed to send replication complete event for path: {}", replicationEventDto.getRootPaths(), e);
        }
    }
}
