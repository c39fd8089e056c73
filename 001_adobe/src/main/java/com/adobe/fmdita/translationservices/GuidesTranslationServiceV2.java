/*
 * Hands each translation operation to a Sling job instead of doing the work inline. Sync, approve
 * (manual and auto) and reject each build a property map with the triggering user's ID and add a
 * job on their topic. Only sync checks preconditions first and reports with a boolean whether the
 * job was queued. rejectTranslation performs the repository changes for one child page under
 * RetriableRepoOps. For a scoping project it points the child page back at the source and clears
 * the placeholder; otherwise it also records a REJECT version and points the child page at the
 * translated target.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = GuidesTranslationServiceV2.class)
public class GuidesTranslationServiceV2 implements TranslationService {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final String TRANSLATION_LOG_MESSAGE = "Translation project version is V2, executing the operation {} for project/job {} with thread ID : {}";
    private static final String TRANSLATION_JOB_PATH = "translationJobPath";
    private static final String JOB_PROPERTY_TRIGGERED_BY_USER = "triggeredByUser";
    @Reference
    JobManager slingJobManager;

    @Reference
    protected TranslationUtils translationUtils;

    @Reference
    ResourceResolverFactory resolverFactory;

    @Override
    public boolean addTranslationSyncJob(ResourceResolver resolver, SyncTranslateJobDTO syncTranslateJobDTO) throws ApplicationException {
        log.info(TRANSLATION_LOG_MESSAGE, "addTranslationSyncJob",
                syncTranslateJobDTO.getSyncJsonWrapper().projectPath, Thread.currentThread().getId());
        try {
            Session session = resolver.adaptTo(Session.class);
            checkPreConditions(syncTranslateJobDTO, translationUtils.getConfigFromPath(syncTranslateJobDTO.getPayload(), session), resolverFactory);
            Map<String, Object> jobData = new HashMap<>();
            String payloadPath = syncTranslateJobDTO.getPayload();
            jobData.put("ditamapPath", payloadPath);
            // The DTO travels as a JSON string inside the job properties and has to be rebuilt
            // from it by whatever processes the job.
            jobData.put("syncTranslateJobDto", JsonUtils.getInstance().getJson(syncTranslateJobDTO));
            jobData.put(JOB_PROPERTY_TRIGGERED_BY_USER, resolver.getUserID());
            // A new random ID per call, so two syncs of the same map carry different execution
            // IDs.
            jobData.put("executionId", getRandomExecutionId());
            // add() only queues the job; true means queued, not synced.
            slingJobManager.createJob("com/adobe/guides/translation/sync").properties(jobData).add();
            return true;
        } catch (RuntimeException | RepositoryException ex) {
            log.error("Runtime exception while adding translation sling job : {}", ex.getMessage(), ex);
            return false;
        }
    }

    @VisibleForTesting
    String getRandomExecutionId() {
        return String.valueOf(UUID.randomUUID().toString());
    }

    @Override
    public void handleAcceptTranslationRequest(ResourceResolver resolver, String translationJobPath, List<Pair<String, String>> childPagesData) {
        log.info(TRANSLATION_LOG_MESSAGE, "handleAcceptTranslationRequest",
                translationJobPath, Thread.currentThread().getId());

        // Only the child page paths (pair keys) are sent; the paired values are dropped.
        List<String> pathList = childPagesData.stream().map(Pair::getKey).collect(Collectors.toList());
        Map<String, Object> jobData = new HashMap<>();
        jobData.put(TRANSLATION_JOB_PATH, translationJobPath);
        jobData.put("childPagePaths", pathList);
        // Manual and auto approve share one topic; this flag and the explicit page list tell the
        // job which case it has.
        jobData.put("isAutoApprove", false);
        jobData.put(JOB_PROPERTY_TRIGGERED_BY_USER, resolver.getUserID());
        slingJobManager.createJob("com/adobe/guides/translation/approve").properties(jobData).add();
    }

    @Override
    public void handleRejectTranslationRequest(ResourceResolver resolver, String[] paths, String[] jobs) {
        // Only jobs are sent, and jobs[0] fixes the job path, so an empty array throws; the paths
        // argument is not used.
        String translationJobPath = translationUtils.getJobPathFromChildPage(jobs[0]);
        log.info(TRANSLATION_LOG_MESSAGE, "handleRejectTranslationRequest",
                translationJobPath, Thread.currentThread().getId());

        Map<String, Object> jobData = new HashMap<>();
        jobData.put(TRANSLATION_JOB_PATH, translationJobPath);
        jobData.put("childPagePaths", Arrays.asList(jobs));
        jobData.put(JOB_PROPERTY_TRIGGERED_BY_USER, resolver.getUserID());
        slingJobManager.createJob("com/adobe/guides/translation/reject").properties(jobData).add();
    }

    @Override
    public void autoApproveTranslationProjectJob(ResourceResolver resolver, String translationJobPath) {
        log.info(TRANSLATION_LOG_MESSAGE, "autoApproveTranslationProjectJob",
                translationJobPath, Thread.currentThread().getId());

        try {
            Map<String, Object> jobData = new HashMap<>();
            jobData.put(TRANSLATION_JOB_PATH, translationJobPath);
            jobData.put("isAutoApprove", true);
            jobData.put(JOB_PROPERTY_TRIGGERED_BY_USER, resolver.getUserID());
            // Auto-approve sends no page list, leaving the job to work out which pages to accept
            // from the job path.
            slingJobManager.createJob("com/adobe/guides/translation/approve").properties(jobData).add();
        } catch(RuntimeException ex) {
            log.error("Runtime exception while adding translation sling job", ex);
        }
    }

    @Override
    public TranslationProjectVersion getVersion() {
        return TranslationProjectVersion.V2;
    }

    public void rejectTranslation(Session session, String childPagePath, String translationJobPath, boolean isScopingProject) throws ApplicationException {
        // The lambda's result decides the outcome: an empty Optional from commitWithRetry becomes
        // an ApplicationException.
        new RetriableRepoOps<>(session).commitWithRetry(() -> {
            try {
                Node childPageNode = session.getNode(childPagePath);
                // The child page's sourcePath points at the translation placeholder, which yields
                // both the source and the target paths.
                String placeholderPath = session.getNode(childPagePath).getProperty("sourcePath").getString();
                Node placeholderNode = session.getNode(placeholderPath);
                String srcNodePath = translationUtils.getSourceFilePathForTranslation(placeholderNode, session);
                // Scoping projects skip the version record: the child page points back at the
                // source, is marked COMPLETED, and is saved at once.
                if (isScopingProject) {
                    childPageNode.setProperty("sourcePath", srcNodePath);
                    childPageNode.setProperty("guidesTranslationStatus", "COMPLETED");
                    translationUtils.cleanUpTranslationPlaceholderNode(placeholderNode);
                    session.save();
                    return true;
                }
                Node projectFolderNode = translationUtils.getProjectFolderNodeFromJob(translationJobPath, session);
                String targetNodePath = translationUtils.getTargetFilePathForTranslation(placeholderNode, session);
                String destLangCode =  placeholderNode.getNode("jcr:content").getProperty("guidesDestLang").getString();
                String srcVersionName = session.getNode(placeholderPath).getNode("jcr:content").getProperty("guidesSrcVersion").getString();
                translationUtils.setTranslatedVersion(session, srcNodePath, srcVersionName, destLangCode, null, TranslationStatus.REJECT, projectFolderNode.getPath());
                translationUtils.cleanUpTranslationPlaceholderNode(placeholderNode);
                // Once rejected, the child page refers to the target file rather than the
                // placeholder.
                childPageNode.setProperty("sourcePath", targetNodePath);
                session.getNode(targetNodePath).getNode("jcr:content").setProperty("guidesCompletedTranslationAt", Calendar.getInstance());
                childPageNode.setProperty("guidesTranslationStatus", "COMPLETED");
            } catch (Exception ex) {
                // Any failure is wrapped in GuidesException so the retry helper sees it with its
                // cause attached.
                throw new GuidesException("Error while processing the translation reject job for jobPath: " + translationJobPath, ex);
            }
            session.save();
            return true;
        }).orElseThrow(() -> new ApplicationException("Error while processing the translation reject job for jobPath: " + translationJobPath));
    }
}
