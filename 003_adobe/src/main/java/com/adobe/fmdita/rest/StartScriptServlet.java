/*
 * Starts a long-running upgrade or migration job chosen by the `jobType` POST parameter and
 * answers at once with a JSON status map, without waiting for the job. The request is validated,
 * mapped to an ExecutorJobType and turned into a new RunnableSynchronizedOTS instance. That
 * instance is submitted to the shared ExecutorService only after it acquires a lock through the
 * caller's JCR session. Every response carries `status` and `msg` keys. A `lockNodePath` key is
 * added once the lock attempt completes, and it stays empty unless the lock was obtained.
 */
package com.adobe.fmdita.rest;

import com.adobe.dxml.common.executor.ExecutorJobType;
import com.adobe.dxml.common.executor.RunnableSynchronizedOTS;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.translationservices.TranslationMapUpgradeScript;
import com.adobe.fmdita.xmltranslation.ots.TranslationMapUpgradeOTS;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.service.CfReferencesBtreeMigration;
import com.adobe.guides.service.VersionReferencesBtreeUpgradeOTS;
import com.adobe.guides.utils.service.PublishingDataStoreBTreeUpgradeOTS;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet starts the given scripts.
 * Only post call with parameter jobType.
 */
@SlingServlet(paths = {"/bin/guides/script/start"},
        methods = {"POST"}, metatype = false)
public class StartScriptServlet extends SlingAllMethodsServlet {
    // Key for the job state in every JSON response, filled from RunnableSynchronizedOTS.JobStatus
    // names.
    public static final String STATUS = "status";
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Reference
    private TranslationMapUpgradeScript translationMapUpgradeScript;
    // Runs submitted jobs off the request thread. The servlet never waits on the returned Future.
    @Reference
    private ExecutorService executorService;
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        // One map is shared by all exit paths. The catch block overwrites `status` and `msg` but
        // keeps any other entry already put.
        Map<String, String> responseMap = new HashMap<>();
        try {
            ResourceResolver resourceResolver = request.getResourceResolver();
            Session session = resourceResolver.adaptTo(Session.class);

            String jobType = request.getParameter("jobType");
            // `isEmpty` covers both a missing parameter (null) and an empty value, and either is
            // answered with 400 before any lookup.
            if (StringUtils.isEmpty(jobType)) {
                responseMap.put(STATUS, RunnableSynchronizedOTS.JobStatus.FAILED.toString());
                responseMap.put("msg", "Empty Job Type!");
                ResponseUtils.sendErrorResponse(response, PublishUtils.gson.toJson(responseMap), 400);
                return;
            }

            String lockNodePath = "";
            // `fromValue` yields null for an unrecognized string, which is answered with 400. A
            // recognized type with no case in `getRunnableOTS` instead throws and is answered with
            // 500.
            ExecutorJobType executorJobType = ExecutorJobType.fromValue(jobType);
            if (executorJobType == null) {
                responseMap.put(STATUS, RunnableSynchronizedOTS.JobStatus.FAILED.toString());
                responseMap.put("msg", "Invalid Job Type!");
                ResponseUtils.sendErrorResponse(response, PublishUtils.gson.toJson(responseMap), 400);
                return;
            }

            RunnableSynchronizedOTS runnableOTS = getRunnableOTS(executorJobType);
            // The lock is taken with the requesting user's session before anything is submitted,
            // so a failed lock means nothing runs. The Optional holds the lock node's path when
            // the lock is acquired.
            Optional<String> lock = runnableOTS.acquireLock(session, executorJobType, 1);

            String status;
            String msg;
            // A missing lock is reported through `sendSuccessResponse` with status FAILED rather
            // than through `sendErrorResponse`, so callers must read the `status` field.
            if (lock.isPresent()) {
                // `submit` returns at once. SCHEDULED only means queued, and this request never
                // reports the job's own outcome.
                executorService.submit(runnableOTS);
                status = RunnableSynchronizedOTS.JobStatus.SCHEDULED.toString();
                lockNodePath = lock.get();
                msg = "Job is successfully submitted and lock node is created for future reference";
            } else {
                status = RunnableSynchronizedOTS.JobStatus.FAILED.toString();
                msg = "Unable to submit a job because of failure during acquiring lock. Please check " +
                        "if any instances are already running";
            }

            responseMap.put(STATUS, status);
            responseMap.put("msg", msg);
            responseMap.put("lockNodePath", lockNodePath);

            ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseMap));
        } catch (Exception ex) {
            log.error("Exception while starting script", ex);
            responseMap.put(STATUS, RunnableSynchronizedOTS.JobStatus.FAILED.toString());
            responseMap.put("msg", "Exception while starting script");
            ResponseUtils.sendErrorResponse(response, PublishUtils.gson.toJson(responseMap), 500);
        }
    }

    /**
     * This returns required runnable ots based on the provided job type
     */
    private RunnableSynchronizedOTS getRunnableOTS(ExecutorJobType executorJobType) throws ApplicationException {
        // Each request gets a new job object. All four receive the resolver factory, and only the
        // translation-map upgrade also receives the injected script. Any other job type throws
        // ApplicationException, which `doPost` turns into a 500.
        if (executorJobType.equals(ExecutorJobType.TRANSLATION_MAP_UPGRADE)) {
            return new TranslationMapUpgradeOTS(translationMapUpgradeScript, resolverFactory);
        } else if (executorJobType.equals(ExecutorJobType.VERSION_REFERENCE_BTREE_UPGRADE)) {
            return new VersionReferencesBtreeUpgradeOTS(resolverFactory);
        } else if (executorJobType.equals(ExecutorJobType.PUBLISHING_DATA_STORE_BTREE_MIGRATION)) {
            return new PublishingDataStoreBTreeUpgradeOTS(resolverFactory);
        } else if (executorJobType.equals(ExecutorJobType.CF_REFERENCE_STORE_BTREE_MIGRATION)) {
            return new CfReferencesBtreeMigration(resolverFactory);
        } else {
            throw new ApplicationException("Error while getting runnable OTS");
        }
    }

    /**
     * Binds the  translation map upgrade object
     */
    protected void bindTranslationMapUpgradeScript(TranslationMapUpgradeScript translationMapUpgradeScript) {
        this.translationMapUpgradeScript = translationMapUpgradeScript;
    }

    /**
     * Unbinds the  translation map upgrade object
     */
    protected void unbindTranslationMapUpgradeScript(TranslationMapUpgradeScript translationMapUpgradeScript) {
        // Clears the reference only when the departing instance matches the held one, so a newer
        // binding stays intact.
        if (this.translationMapUpgradeScript == translationMapUpgradeScript) {
            this.translationMapUpgradeScript = null;
        }
    }

    /**
     * Binds the executor service object
     */
    protected void bindExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Unbinds the executor service object
     */
    protected void unbindExecutorService(ExecutorService executorService) {
        if (this.executorService == executorService) {
            this.executorService = null;
        }
    }

    /**
     * Binds the resolver factory
     */
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * Unbinds the resolver factory
     */
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
