/*
 * Deletes old publish-output history records from the repository, either on a schedule or on
 * demand for chosen job ids. The overrides of PurgeServiceBase hooks supply the service name,
 * default history path, job title, scheduler and config node. The job from getCleanUpJob opens a
 * service-user session and reads the history root and time-property name from the job
 * configuration. It then walks the root's children and their children, removing records whose time
 * property is older than the configured number of days. Before a record goes, its linked temp zip
 * is removed. Changes are saved every 1000 removals and once at the end, and children of the root
 * left without records are handed to OutputHistory in batches.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeHolderIterator;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.service.BatchProcess;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.JobScheduler;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.service.OutputHistoryPurge;
import com.adobe.fmdita.service.PurgeServiceBase;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PathUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.commons.scheduler.Job;
import org.osgi.service.component.ComponentContext;

@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Dita CCMS Output History Purging"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class OutputHistoryPurgeImpl extends PurgeServiceBase implements OutputHistoryPurge {

    @Reference
    JobScheduler scheduler;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    OutputHistory outputHistory;

    @Reference
    ConfigManagerUtil cfgMgr;

    @Reference
    BatchProcess batchProcess;

    public static final String TIME_PROP_DEFAULT_VALUE = "generatedTime";
    public static final String OUTPUT_HISTORY_PATH_PROP = "output_history_path";
    public static final String TITLE = "fmdita-output-cleanup";

    @Override
    @Activate
    public void activate(final ComponentContext ctx) {
        super.activate(ctx);
    }

    @Override
    @Deactivate
    public void deactivate() {
        super.deactivate();
    }

    // Returns the full paths deleted, not the input ids: the map's JCR identifier picks the
    // folder, blank ids are dropped, and an id is kept only if NodeUtils.deleteNode reports
    // success. For example, ids ["a", " "] on a map with identifier X process only
    // "/var/dxml/metadata/outputHistory/X/a". A missing mapId makes session.getNode throw before
    // anything is deleted.
    public List<String> purgeHistoryByIds(String mapId, List<String> outputJobIds) throws RepositoryException, LoginException {
        try (ClosableResolver resource = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = resource.getResolver();
            Session session = resolver.adaptTo(Session.class);
            Node mapNode = session.getNode(mapId);
            String outputHistoryPath = PathUtils.concat("/var/dxml/metadata/outputHistory", mapNode.getIdentifier());
            Session lambdaSession = session; // for lambda
            List<String> purgedHistories = outputJobIds.stream()
                    .filter(StringUtils::isNotBlank)
                    .map(id -> PathUtils.concat(outputHistoryPath, id))
                    .filter(id -> {
                        // Each id gets a fresh State over the same session, so the temp-file
                        // removal and the delete join one set of pending changes that the single
                        // save below commits.
                        State state = new State(lambdaSession);
                        purgeTempFileAssociatedToOutput(state, state.getNode(id));
                        return NodeUtils.deleteNode(lambdaSession, id, false);
                    })
                    .collect(Collectors.toList());
            // If an earlier step throws, this save is skipped and the pending deletions are left
            // unsaved when the resolver closes.
            session.save();
            return purgedHistories;
        }
    }

    @Override
    protected Long getPurgeDuration() {
        // Value is in days and defaults to 5 when the config entry is absent or unparseable; purge
        // converts it to milliseconds.
        return Long.valueOf(PropertiesUtil.toLong(cfgMgr.getConfig("output.history.purgeperiod"), 5L));
    }

    // Defaults to "0:00"; the length check protects charAt(2).
    protected String getPurgeTime() {
        String purgeTime = PropertiesUtil.toString(cfgMgr.getConfig("output.history.purgetime"), "0:00");
        // drop a leading zero from a two-digit hour, e.g. "05:30" -> "5:30"
        if (purgeTime != null && purgeTime.length() > 2) {
            // The colon must sit at index 2, so "0:00" and "5:30" pass through unchanged while
            // "00:15" becomes "0:15".
            if (purgeTime.charAt(0) == '0' && purgeTime.charAt(2) == ':') {
                purgeTime = purgeTime.substring(1);
            }
        }
        return purgeTime;
    }

    @Override
    protected String getServiceName() {
        return "Output History Purge Service";
    }

    @Override
    protected String getPathNodeProp() {
        return OUTPUT_HISTORY_PATH_PROP;
    }

    @Override
    protected String getDefaultCleanupPath() {
        return "/var/dxml/metadata/outputHistory";
    }

    @Override
    protected ClosableResourceFactory getClosableResourceFactory() {
        return closableResourceFactory;
    }

    @Override
    protected JobScheduler getScheduler() {
        return scheduler;
    }

    @Override
    protected String getJobTitle() {
        return TITLE;
    }

    @Override
    protected String getDefaultTimeProp() {
        return TIME_PROP_DEFAULT_VALUE;
    }

    // createPath builds any missing folders and saves them at once (autosave true); on failure it
    // logs and returns null, so callers must cope with null.
    @Override
    protected Node getOrCreateConfigNode(Session session) {
        try {
            return JcrUtil.createPath("/var/dxml/cron-scheduler/output_history_cleanup", "sling:OrderedFolder", "nt:unstructured", session, true);
        }
        catch (RepositoryException ex) {
            log.error("Failed in creating config node for output history purge :: {}", ex.getMessage());
            return null;
        }
    }

    @Override
    protected Job getCleanUpJob() {
        // Any failure, including a missing configuration key inside purge, is logged by message
        // only and swallowed, so the scheduled run ends normally; the resolver is closed either
        // way.
        return context -> {
            log.info("Initiating output history cleanup job at {}", new Date());
            try (ClosableResolver resource = closableResourceFactory.getResolver("fmdita-serviceuser")) {
                ResourceResolver resolver = resource.getResolver();
                Session session = resolver.adaptTo(Session.class);

                final Map<String, Serializable> cfg = context.getConfiguration();
                purge(new State(session), cfg);
            }
            catch (Exception ex) {
                log.error("Failed to execute Output History cleanup :: {}", ex.getMessage());
            }
        };
    }

    // The configuration must hold both OUTPUT_HISTORY_PATH_PROP and "time_prop"; a missing key
    // fails with a NullPointerException on toString. With the default 5 days, duration is
    // 432,000,000 ms.
    void purge(final State state, final Map<String, Serializable> cfg)
    {
        final String historyPath = cfg.get(OUTPUT_HISTORY_PATH_PROP).toString();
        String propName = getTimePropName(cfg);

        NodeHolder historyHolder = state.getNode(historyPath);
        long duration = TimeUnit.DAYS.toMillis(getPurgeDuration().longValue());
        Pair<Long, Long> total = purgeInBatches(state, historyHolder, propName, duration);
        log.info("Removed {} output history paths out of {}.", total.getValue(), total.getKey());
    }

    // The Pair's key counts every record inspected and its value counts those removed, which purge
    // logs as "removed value out of key". Records are the grandchildren of historyHolder.
    Pair<Long, Long> purgeInBatches(State state, NodeHolder historyHolder, String propName, long duration)
    {
        long current = 0L;
        long allNodes = 0L;
        List<NodeHolder> mapParentNodes = new ArrayList<>();
        NodeHolderIterator iterator = historyHolder.getNodes();
        while (iterator.hasNext()) {
            NodeHolder nodeHolder = iterator.nextNode();
            NodeHolderIterator childIterator = nodeHolder.getNodes();
            while (childIterator.hasNext()) {
                allNodes += 1L;
                current = checkAndRemove(state, nodeHolder, childIterator.nextNode(), current, propName, duration);
            }
            // Checked after the inner loop, so a child emptied during this run is queued, as is
            // one that was already empty.
            if (!nodeHolder.hasNodes()) {
                mapParentNodes.add(nodeHolder);
            }
        }
        purgeMapParentNodes(state, mapParentNodes);
        // Commits whatever is left below the last multiple of 1000 removals.
        state.save();
        return new Pair(Long.valueOf(allNodes), Long.valueOf(current));
    }

    // OutputHistory.checkAndRemoveMapParents decides which queued nodes to remove; an interrupt
    // there becomes an unchecked GuidesException, which escapes to the cleanup job's catch.
    void purgeMapParentNodes(State state, List<NodeHolder> mapParentNodes) {
        batchProcess.processNodeBatchAndSave(mapParentNodes, nodes -> {
            try {
                return this.outputHistory.checkAndRemoveMapParents(state, nodes);
            } catch (InterruptedException e) {
                throw new GuidesException("Failed to purge map parent nodes", e);
            }
        }, 1000L, state);
    }

    // The zip is removed only if it exists and its parent's outputHistoryLink equals this record's
    // path, so a zip linked to another record is left alone. The parent goes only once it has no
    // children left. Nothing is saved here, and any error is logged rather than thrown, so the
    // record's own deletion still proceeds.
    void purgeTempFileAssociatedToOutput(State state, NodeHolder historyNode) {
        try {
            if (historyNode.hasProperty("outputTempFilesZipPath")) {
                String tempZipFilePath = historyNode.getStringProperty("outputTempFilesZipPath", null);
                if (tempZipFilePath != null && state.nodeExists(tempZipFilePath)) {
                    Node tempParentNode = state.getParentNode(tempZipFilePath);
                    if (tempParentNode != null && tempParentNode.hasProperty("outputHistoryLink") &&
                        StringUtils.equals(tempParentNode.getProperty("outputHistoryLink").getString(), historyNode.getPath())) {
                        state.getNode(tempZipFilePath).remove();
                        if (tempParentNode != null && !tempParentNode.hasNodes()) {
                            tempParentNode.remove();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error while purging temp file associated to output {}", historyNode.getPath(), ex);
        }
    }

    // Returns the running removal count so the caller can thread it through the walk. A
    // RepositoryException is logged and leaves the count unchanged, and the walk carries on with
    // the next record.
    long checkAndRemove(State state, NodeHolder parentNode, NodeHolder historyNode, long current, String propName, long duration)
    {
        if (isStale(historyNode, propName, duration)) {
            try {
                purgeTempFileAssociatedToOutput(state, historyNode);
                outputHistory.removeOutputHistory(state, parentNode, historyNode);
                current += 1L;
                // Saves whenever the count reaches a multiple of 1000, e.g. the step from 999 to
                // 1000, bounding the number of unsaved changes in one session.
                if (current % 1000L == 0L) {
                    state.save();
                    log.debug("Purged {} nodes in current run", Long.valueOf(current));
                }
            }
            catch (RepositoryException e) {
                log.error("Error purging output node {}, {}", historyNode.getPath(), e.getMessage());
            }
        }
        return current;
    }

    // A record without the time property defaults to now and is never stale. With a 5-day
    // duration, a value 6 days old is older than now minus 5 days and is stale, while one exactly
    // 5 days old is not, because the comparison is strict.
    boolean isStale(NodeHolder historyHolder, String propName, long duration)
    {
        long current = (new Date()).getTime();
        long genTime = historyHolder.getLongProperty(propName, current);
        if (genTime < current - duration) {
            return true;
        }
        return false;
    }

    String getTimePropName(Map<String, Serializable> cfg) {
        return cfg.get("time_prop").toString();
    }

    // Unlike getOrCreateConfigNode, this only reads the node and returns null if it is absent.
    Node getConfigNode(Session session)
    {
        try {
            return session.getNode("/var/dxml/cron-scheduler/output_history_cleanup");
        }
        catch (RepositoryException e) {
            log.error("Failed in OutputHistoryPurge::getConfigNode :: {}", e.getMessage());
            return null;
        }
    }

    protected void bindScheduler(JobScheduler scheduler) {
        this.scheduler = scheduler;
    }

    // Clears the field only when the departing instance is the one currently held, so a late
    // unbind of a replaced reference does not null the new one; the other unbind methods follow
    // the same rule.
    protected void unbindScheduler(JobScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindOutputHistory(OutputHistory outputHistory) {
        this.outputHistory = outputHistory;
    }

    protected void unbindOutputHistory(OutputHistory outputHistory) {
        if (this.outputHistory == outputHistory) {
            this.outputHistory = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }

    protected void bindBatchProcess(BatchProcess batchProcess) {
        this.batchProcess = batchProcess;
    }

    protected void unbindBatchProcess(BatchProcess batchProcess) {
        if (this.batchProcess == batchProcess) {
            this.batchProcess = null;
        }
    }
}
