/*
 * Runs a scheduled cleanup that deletes old child nodes from the apply-preset temporary folder.
 * The overrides hand the base purge service its job name, title, schedule values, config node,
 * default folder and property names, scheduler and resolver factory. When the job fires, it opens
 * a service-user session, takes the folder path and timestamp property name from the job
 * configuration, and calls purge. purge visits each direct child, removes those whose timestamp is
 * older than the purge period in days, and saves removals in batches and once more at the end.
 */
package com.adobe.fmdita.rest.folderprofiles.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.JobScheduler;
import com.adobe.fmdita.service.PurgeServiceBase;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.commons.scheduler.Job;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = ApplyPresetPurgeService.class, immediate = true)
public class ApplyPresetPurgeService extends PurgeServiceBase {

    protected static final String TITLE = "fmdita-apply-preset-cleanup";
    protected static final String APPLY_PRESET_PATH_PROP = "applypresets";
    protected static final String DEFAULT_CREATED_TIME_PROP = "created";

    /**
     * Batch size for session saves during purge, so a large folder is not committed in one single
     * save.
     */
    private static final int SAVE_COUNT = 100;

    @Reference
    private ConfigManagerUtil cfgMgr;

    @Reference
    private JobScheduler scheduler;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Override
    @Activate
    public void activate(final ComponentContext context) {
        super.activate(context);
    }

    @Deactivate
    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected String getServiceName() {
        return "Apply Preset Operation Temp Data Purge Service";
    }

    @Override
    protected Node getOrCreateConfigNode(final Session session) {
        // The path is created with autosave if it is absent; on a repository error the failure is
        // logged and null is returned.
        final String path = "/var/dxml/cron-scheduler/apply_preset_cleanup";
        Node cronNode = null;
        try {
            cronNode = JcrUtil.createPath(path, "sling:OrderedFolder", "nt:unstructured", session, true);
        } catch(RepositoryException ex) {
            log.error("Failed in creating config node for apply preset operation purge :: {}", ex.getMessage());
        }
        return cronNode;
    }

    @Override
    protected String getPurgeTime() {
        // Falls back to "0:00" when no purge time is configured; a value such as "10:00" is kept
        // as is, since only a leading '0' is dropped.
        String purgeTime = PropertiesUtil.toString(cfgMgr.getConfig("output.history.purgetime"), "0:00");
        // Drop a leading zero from a two-digit hour, e.g. "05:00" -> "5:00"
        if (purgeTime.length() > 2 && purgeTime.charAt(0) == '0' && purgeTime.charAt(2) == ':') {
            purgeTime = purgeTime.substring(1);
        }
        return purgeTime;
    }

    @Override
    protected Long getPurgeDuration() {
        // The period is in days and defaults to 5; purge converts it to milliseconds, so 5 gives
        // 432,000,000 ms.
        return PropertiesUtil.toLong(cfgMgr.getConfig("output.history.purgeperiod"), 5);
    }

    @Override
    protected Job getCleanUpJob() {
        return (context) -> {
            log.info("Initiating Apply Preset Query cleanup job at {}", new Date());
            // Try-with-resources closes the service-user resolver after purge; any exception is
            // logged, not rethrown.
            try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
                ResourceResolver resolver = loggedInResolver.getResolver();
                Session session = resolver.adaptTo(Session.class);
                Map<String, Serializable> config = context.getConfiguration();
                purge(session, config);
            } catch(Exception ex) {
                log.error("Failed to execute Apply Preset cleanup :: {}", ex.getMessage());
            }
        };
    }

    public void purge(final Session session, final Map<String, Serializable> config) throws RepositoryException {
        // Both the path key and time_prop must be present in the job configuration; time_prop
        // names the property holding each node's timestamp in epoch milliseconds.
        String path = config.get(APPLY_PRESET_PATH_PROP).toString();
        String propName = config.get("time_prop").toString();

        Node applyPresetNode = session.getNode(path);
        // Only direct children are checked; removing a child also removes everything below it.
        NodeIterator iterator = applyPresetNode.getNodes();
        long duration = TimeUnit.DAYS.toMillis(getPurgeDuration());
        long totalNodes = 0;
        long removedNodes = 0;
        while(iterator.hasNext()) {
            Node node = iterator.nextNode();
            totalNodes++;
            if(node != null && isStale(node, propName, duration)) {
                node.remove();
                removedNodes++;
            }
            if (removedNodes % SAVE_COUNT == 0) {
                session.save();
            }
        }
        // Commits any removals left after the last batch save.
        if (session.hasPendingChanges()) {
            session.save();
        }
        log.info("Removed {} nodes out of {} apply preset path {}", removedNodes, totalNodes, path);
    }

    boolean isStale(final Node node, final String propName, final long duration) {
        // A node is stale when its timestamp is earlier than now minus the duration: with 5 days,
        // a node stamped 6 days ago is removed and one stamped 4 days ago is kept. If the property
        // cannot be read, the timestamp stays at now, so with a non-negative duration the node is
        // kept.
        long current = new Date().getTime();
        long genTime = current;
        try {
            genTime = node.getProperty(propName).getLong();
        } catch (RepositoryException e) {
            log.error("Unable to get temp apply preset created time property", e);
        }
        if (genTime < current - duration)
            return true;
        return false;
    }

    @Override
    protected String getPathNodeProp() {
        return APPLY_PRESET_PATH_PROP;
    }

    @Override
    protected String getDefaultCleanupPath() {
        return "/var/dxml/temp/folderprofiles/applypresets";
    }

    @Override
    protected String getJobTitle() {
        return TITLE;
    }

    @Override
    protected String getDefaultTimeProp() {
        return DEFAULT_CREATED_TIME_PROP;
    }

    @Override
    protected ClosableResourceFactory getClosableResourceFactory() {
        return closableResourceFactory;
    }

    @Override
    protected JobScheduler getScheduler() {
        return scheduler;
    }

}
