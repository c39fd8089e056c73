/*
 * Executes queued parent-maps indexing jobs. For each requested map path, or for every .ditamap
 * asset under root when none are given, it resolves the map's UUID. It then runs the general
 * traverser with the all-parent-maps visitor, then the direct traverser with the
 * direct-parent-maps visitor, and in UUID mode caches the map's forward references. A failing path
 * is recorded and the loop continues, and one session save at the end persists everything. Only
 * login and repository errors outside the per-path loop produce a failed job result.
 */
package com.adobe.fmdita.update.replace;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.dita.replace.AllParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexReader;
import com.adobe.fmdita.traversers.GenericBfsTraverser;
import com.adobe.fmdita.traversers.GenericDirectBfsTraverser;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.update.UpgradeUtils;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.ParentMapsIndexedReferenceCache;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.adobe.fmdita.visitors.AllParentMapsIndexVisitor;
import com.adobe.fmdita.visitors.DirectParentMapsIndexVisitor;
import com.adobe.fmdita.visitors.ParentMapsIndexVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a JobExecutor for the service's topic constant, so every job that
 * ParentMapsIndexUpgradeService.createUpgradeJob adds is delivered to process; the migration topic
 * is not listed here.
 */
@Component
@Service(JobExecutor.class)
@Property(name = "job.topics", value = ParentMapsIndexUpgradeService.topic)
public class ParentMapsIndexUpgradeJob implements JobExecutor {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private AllParentMapsIndexReader allParentMapsIndexReader;

    @Reference
    private DirectParentMapsIndexReader directParentMapsIndexReader;

    @Reference
    UpgradeUtils upgradeUtils;

    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // The service-user resolver is closed by try-with-resources, so the JCR session adapted
        // from it is usable only inside this block.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            javax.jcr.Session session = resolver.adaptTo(javax.jcr.Session.class);
            String root = job.getProperty("root", String.class);
            // The paths property is read as a raw Set; the servlet passes an empty set when the
            // request has no paths parameter.
            Set<String> paths = job.getProperty("paths", Set.class);

            if (paths == null || paths.isEmpty()) {
                // No paths specified. Fetch all maps.
                paths = getAllMaps(root, session);
            }

            log.info("Indexing {} paths", paths.size());
            log.debug("Indexing paths: {}", paths);

            Set<String> successfulPaths = new HashSet<>();
            Set<String> failedPaths = new HashSet<>();

            for (String path : paths) {
                try {
                    log.debug("Indexing path: {}", path);
                    // A path with no node is counted as failed without throwing, and processing
                    // continues with the next path.
                    if (!session.nodeExists(path)) {
                        log.warn("Path not found: {}", path);
                        failedPaths.add(path);
                        continue;
                    }
                    String uuid = UuidUtils.getUUIDWithExtension(path, session);
                    com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, uuid);
                    GenericTraverser<com.adobe.fmdita.uuid.Reference> traverser = new GenericBfsTraverser(Collections.singletonList(reference), session);
                    // The visitor is given a new set containing only this map's resource path
                    // together with Operation.ADD, so each traversal works on behalf of this
                    // single map.
                    traverser.traverse(new AllParentMapsIndexVisitor(new HashSet<>(Collections.singletonList(reference.getResourcePath())), ParentMapsIndexVisitor.Operation.ADD, allParentMapsIndexReader));
                    // The same variable is reused for the direct traverser; the all-parent-maps
                    // pass runs first and the direct pass second, each with its own reader.
                    traverser = new GenericDirectBfsTraverser(Collections.singletonList(reference), session);
                    traverser.traverse(new DirectParentMapsIndexVisitor(new HashSet<>(Collections.singletonList(reference.getResourcePath())), ParentMapsIndexVisitor.Operation.ADD, directParentMapsIndexReader));

                    // Exceptions inside addIndexedReferences are swallowed there, so a failure to
                    // cache references never moves a path into failedPaths.
                    addIndexedReferences(uuid, session);

                    successfulPaths.add(path);
                } catch (Exception e) {
                    log.error("Upgrade failed for path: " + path, e);
                    failedPaths.add(path);
                }
            }
            // Changes from all paths are persisted by this single save; if it throws a
            // RepositoryException, the outer catch returns a failed result even though
            // successfulPaths was filled.
            session.save();

            log.info("Successfully updated paths: {}", successfulPaths);

            // the job succeeds even when some paths failed; the message lists them
            String message = String.format("Job completed. Failed to update: %s", failedPaths);

            // Example: failedPaths {/a.ditamap} gives "Job completed. Failed to update:
            // [/a.ditamap]", while an empty set replaces that with the success text.
            if (failedPaths.isEmpty()) {
                message = "Job finished successfully";
            }

            return context.result().message(message).succeeded();

        } catch (LoginException | RepositoryException e) {
            log.error("Export Failed", e);
            // return a FAILED result here with the exception message
            return context.result().message(e.getMessage()).failed();
        }
    }

    /**
     * Runs only when Environment.isUUID() is true; it reads the stored links for the UUID and
     * writes their forward references into ParentMapsIndexedReferenceCache with the caller's
     * session, which process saves later. Any exception is logged at info level and dropped.
     */
    private void addIndexedReferences(String uuid, javax.jcr.Session session) {
        if (Environment.isUUID()) {
            com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, uuid);
            ReferenceStoreJcrImpl referenceCache = new ReferenceStoreJcrImpl(session);
            ParentMapsIndexedReferenceCache parentMapsIndexedReferenceCache = new ParentMapsIndexedReferenceCache();
            try {
                DitaLinks links = referenceCache.getReferences(reference);
                parentMapsIndexedReferenceCache.setReferences(reference, links.forwardRefs, session);
            } catch (Exception e) {
                log.info("Failed to update btree for uuid: {}", uuid);
            }
        }
    }

    /**
     * Builds query predicates for dam:Asset nodes under root whose node name matches *.ditamap,
     * with p.limit -1 so results are not capped, and returns the set produced by
     * UpgradeUtils.getAssetsForQuery.
     */
    public Set<String> getAllMaps(String root, Session session) throws RepositoryException {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("path", root);
        queryMap.put("p.limit", "-1");
        queryMap.put("type", "dam:Asset");
        queryMap.put("nodename", "*.ditamap");
        return upgradeUtils.getAssetsForQuery(session, queryMap);
    }


    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * Unbind clears the field only when it still holds the instance being unbound, so a late
     * unbind of a replaced reference leaves the newer one in place; the same pattern repeats for
     * each reference below.
     */
    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindAllParentMapsIndexReader(AllParentMapsIndexReader allParentMapsIndexReader) {
        this.allParentMapsIndexReader = allParentMapsIndexReader;
    }

    protected void unbindAllParentMapsIndexReader(AllParentMapsIndexReader allParentMapsIndexReader) {
        if (this.allParentMapsIndexReader == allParentMapsIndexReader) {
            this.allParentMapsIndexReader = null;
        }
    }

    protected void bindDirectParentMapsIndexReader(DirectParentMapsIndexReader directParentMapsIndexReader) {
        this.directParentMapsIndexReader = directParentMapsIndexReader;
    }

    protected void unbindDirectParentMapsIndexReader(DirectParentMapsIndexReader directParentMapsIndexReader) {
        if (this.directParentMapsIndexReader == directParentMapsIndexReader) {
            this.directParentMapsIndexReader = null;
        }
    }

    protected void bindUpgradeUtils(UpgradeUtils upgradeUtils) {
        this.upgradeUtils = upgradeUtils;
    }

    protected void unbindUpgradeUtils(UpgradeUtils upgradeUtils) {
        if (this.upgradeUtils == upgradeUtils) {
            this.upgradeUtils = null;
        }
    }
}
