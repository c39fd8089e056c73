/*
 * Defines the contract shared by translation services and supplies default logic for two tasks:
 * validating a sync-translation request, and deciding when a finished translation project can be
 * cleaned up. Cleanup starts at translationProjectCleanup. It reads the job and project nodes and
 * collects buffer folder paths and asset child pages through populateProjectData and
 * populateChildPageAndSrcBufferData. It then checks every collected page with isProjectCompleted
 * and only then schedules a delayed Sling cleanup job carrying the collected paths.
 * Implementations supply getVersion, which steers the V1-only and V2-only branches in those
 * helpers.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.translationentities.Config;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.granite.confmgr.Conf;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.collections.CollectionUtils;
import org.apache.jackrabbit.oak.commons.PathUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface class for translation service
 */
public interface TranslationService {

    /**
     * Interface fields are implicitly public static final, so this logger and the constants below
     * are shared by every implementation.
     */
    Logger logger = LoggerFactory.getLogger(TranslationService.class);

    /**
     * Anchored with ^, it matches only values that start with the translation_output prefix and
     * keeps that prefix plus one segment of lowercase hex digits and hyphens. For example,
     * "/content/dam/projects/translation_output/ab12-cd/fr/topic.xml" yields
     * "/content/dam/projects/translation_output/ab12-cd".
     */
    Pattern translationOutputBufferPattern =
        Pattern.compile("^/content/dam/projects/translation_output/[a-f0-9\\-]+");

    /**
     * Minutes between the moment a project is found complete and the run of its scheduled cleanup
     * job.
     */
    int TRANSLATION_CLEANUP_JOB_DELAY_MINUTES = 2;

    /**
     * The cleanup helpers compare this value with V1 and V2 to choose which properties to read and
     * check.
     */
    TranslationProjectVersion getVersion();

    boolean addTranslationSyncJob(ResourceResolver resourceResolver,
                                  SyncTranslateJobDTO syncTranslateJobDTO) throws ApplicationException;

    void handleAcceptTranslationRequest(ResourceResolver resourceResolver, String jobPath, List<Pair<String, String>> translations)
            throws RepositoryException;

    void handleRejectTranslationRequest(ResourceResolver resourceResolver, String[] translations, String[] jobCommentPaths)
            throws RepositoryException, InvalidPropertiesFormatException;

    void autoApproveTranslationProjectJob(ResourceResolver resourceResolver, String jobPath)
            throws RepositoryException, ApplicationException;

    /**
     * Throws ApplicationException at the first failed check: no config, an empty topic selection,
     * or an XLIFF export whose configured translation workflow is not human translation. The XLIFF
     * check opens its own resolver rather than using one from the caller, and try-with-resources
     * closes it.
     */
    default void checkPreConditions(SyncTranslateJobDTO syncTranslateJobDTO, Config config, ResourceResolverFactory resourceResolverFactory)
            throws ApplicationException, RepositoryException {
        if (config == null) {
            throw new ApplicationException("No translation cloud configuration has been set for the ditamap");
        }
        if (syncTranslateJobDTO.getSyncJsonWrapper().syncJsons.isEmpty()) {
            throw new ApplicationException("No topic selected");
        }
        if (syncTranslateJobDTO.getXliffExport()) {
            boolean isHumanTranslation = false;

            // The resolver is opened for the "fmdita-serviceuser" sub-service, so the config
            // lookups run with that service user's permissions.
            try (ClosableResolver closableResourceResolver = new ClosableResolver(resourceResolverFactory, "fmdita-serviceuser");) {
                Resource configRes;
                ResourceResolver resourceResolver1 = closableResourceResolver.getResolver();
                // for a multi-valued config only the first value is used
                if (config.configValue.isMultiple()) {
                    configRes = resourceResolver1.getResource(config.configValue.getValues()[0].getString());
                } else {
                    configRes = resourceResolver1.getResource(config.configValue.getString());
                }
                Conf conf = configRes.adaptTo(Conf.class);

                // Only the first translation cloud config listed under the conf is read. Its
                // jcr:content property "assets_translationWorkflow" is compared with
                // "humanTranslation", ignoring case.
                Resource tif = conf.getListResources("cloudconfigs/translation/translationcfg").get(0);
                Resource tifContent = tif.getChild("jcr:content");
                ValueMap vm = ResourceUtil.getValueMap(tifContent);
                String sitesTranslationWorkflow = (String) vm.get("assets_translationWorkflow");
                if (sitesTranslationWorkflow.equalsIgnoreCase("humanTranslation")) {
                    isHumanTranslation = true;
                }
            } catch (Exception exception) {
                throw new ApplicationException("Error while checking preconditions for XLIFF export",
                        exception);
            }
            // This check sits outside the try block, so its own message reaches the caller instead
            // of being wrapped as the generic precondition error.
            if (!isHumanTranslation) {
                throw new ApplicationException("XLIFF export only works with human translation " +
                            "configuration!");
                        }

                    }
            }

    /**
     * Repository and other exceptions raised inside are logged and not rethrown, so a failed
     * cleanup check does not fail the caller. The method returns without scheduling when the job
     * node is missing or the project lacks deleteProjectAfterCompletion. It also returns early
     * when either collected set is empty or any child page is not finished.
     */
    default  void translationProjectCleanup(ResourceResolver resourceResolver, String jobPath, JobManager slingJobManager)
            throws RepositoryException {

        try {
            Session session = resourceResolver.adaptTo(Session.class);
            if (!session.nodeExists(jobPath)) {
                logger.warn("Translation job path {} does not exist {}", jobPath, getThreadLog());
                return;
            }
            Node jobEntry = session.getNode(jobPath);
            // Removes "/dashboard/gadgets/<job name>" from the job path, so
            // ".../p/dashboard/gadgets/translationjob1" becomes ".../p". populateProjectData
            // rebuilds both the project path and the gadgets path from this value.
            String projectGadgetsPath = jobPath.replace("/dashboard/gadgets/" + jobEntry.getName(), "");

            Node projectFolderNode = TranslationUtils.getInstance().getProjectFolderNodeFromJob(jobPath, session);

            TranslationProjectVersion translationProjectVersion = getVersion();

            if (!isGuidesProjectForCleanup(projectFolderNode)) {
                logger.warn("Translation project {} is not a guides project {}", projectGadgetsPath, getThreadLog());
                return;
            }

            Set<String> translationOutputBufferPathSet = new HashSet<>();
            Set<String> translationChildPageReferenceSet = new HashSet<>();
            Set<String> translationOutputSrcBufferSet = new HashSet<>();

            populateProjectData(projectGadgetsPath, translationOutputBufferPathSet,
                    translationOutputSrcBufferSet, translationChildPageReferenceSet, session, translationProjectVersion);

            if (CollectionUtils.isEmpty(translationOutputBufferPathSet)) {
                logger.warn("Translation Output buffer path set is empty for translation project {} {}",
                        projectGadgetsPath, getThreadLog());
                return;
            }

            if (CollectionUtils.isEmpty(translationChildPageReferenceSet)) {
                logger.warn("Translation child page reference set is empty {}", getThreadLog());
                return;
            }

            boolean isProjectCompleted = isProjectCompleted(translationChildPageReferenceSet, session, translationProjectVersion);

            if (!isProjectCompleted) {
                return;
            }

            // The job runs TRANSLATION_CLEANUP_JOB_DELAY_MINUTES after now. Its payload carries
            // the job path, both buffer sets and a random jobId, which is also written to the log
            // line so the scheduled run can be traced.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, TRANSLATION_CLEANUP_JOB_DELAY_MINUTES);
            Date scheduledDate = calendar.getTime();
            Map<String, Object> jobData = new HashMap<>();
            jobData.put("jobPath", jobPath);
            jobData.put("translationOutputSrcBufferSet", translationOutputSrcBufferSet);
            jobData.put("translationOutputBufferPathSet", translationOutputBufferPathSet);
            String randomUUID = getUUID();
            jobData.put("jobId", randomUUID);
            slingJobManager.createJob("com/adobe/guides/translation/cleanup")
                    .properties(jobData)
                    .schedule()
                    .at(scheduledDate)
                    .add();

            logger.info("Scheduled translation cleanup job for translation jobPath {} at {} with jobId {} {}",
                    jobPath, scheduledDate, randomUUID, getThreadLog());
        } catch (RepositoryException repositoryException) {
            logger.error("Repository error while cleaning up translation project for job {} {}",
                    jobPath, getThreadLog(), repositoryException);
        } catch (Exception exception) {
            logger.error("Error while cleaning up translation project {} {}", jobPath, getThreadLog(), exception);
        }
    }

    /**
     * Fills the caller's sets in place. It throws if the project node lacks
     * guidesBufferFoldersCreated or the gadgets node is missing, and translationProjectCleanup
     * logs that failure.
     */
    default void populateProjectData(String projectGadgetsPath, Set<String> translationOutputBufferPathSet,
                                     Set<String> translationOutputSrcBufferSet,
                                     Set<String> translationChildPageReferenceSet,
                                     Session session,
                                     TranslationProjectVersion translationProjectVersion)
            throws RepositoryException {
        // The node that holds guidesBufferFoldersCreated is found two path levels above
        // projectGadgetsPath; for example, /a/b/c/d gives /a/b.
        String projectPath =  PathUtils.getParentPath(PathUtils.getParentPath(projectGadgetsPath));
        Node projectNode = session.getNode(projectPath);
        Value[] values = projectNode.getProperty("guidesBufferFoldersCreated").getValues();

        // Each value is cut down to its buffer root by translationOutputBufferPattern, and values
        // outside translation_output are skipped. The set removes duplicates when several files
        // share one buffer folder.
        for(Value v : values) {
            Matcher matcher = translationOutputBufferPattern.matcher(v.getString());
            if (matcher.find()) {
                translationOutputBufferPathSet.add(matcher.group());
            }
        }

        Node projectGadgetsNode = session.getNode(projectGadgetsPath + "/dashboard/gadgets");
        // Only gadget children whose names start with "translationjob" are walked, so a project
        // with several jobs contributes child pages from all of them.
        NodeIterator translationJobIterator = projectGadgetsNode.getNodes(
                "translationjob*");
        while (translationJobIterator.hasNext()) {
            Node jobEntry = translationJobIterator.nextNode();
            populateChildPageAndSrcBufferData(jobEntry, translationOutputSrcBufferSet,
                    translationChildPageReferenceSet, translationProjectVersion);
        }
    }

    /**
     * A child page counts only when translationRequired is true, it has translationFileType and
     * sourcePath, and its file type is ASSET, ignoring case. Every counted page's own path is
     * recorded for the completion check. For V1, addedSourcePath is also collected as a source
     * buffer path, and getProperty throws if that property is absent.
     */
    default void populateChildPageAndSrcBufferData(Node jobEntry, Set<String> translationOutputSrcBufferSet,
                                                   Set<String> translationChildPageReferenceSet,
                                                   TranslationProjectVersion translationProjectVersion)
            throws RepositoryException {
        Node childPagesNode = jobEntry.getNode(
                "child_pages");
        // child_pages keeps its entries under bucket nodes; the helper returns the buckets that
        // have children, and the loop reads the direct children of each bucket.
        List<Node> allChildPagesBucketNodes = TranslationUtils.getInstance().
                getAllBucketNodesContainingChildNodes(childPagesNode);
        for (Node bucketNode : allChildPagesBucketNodes) {
            NodeIterator childNodesInsideBucketIterator = bucketNode.getNodes();
            while (childNodesInsideBucketIterator.hasNext()) {
                Node childNode = childNodesInsideBucketIterator.nextNode();
                if (childNode.hasProperty("translationRequired") &&
                        childNode.getProperty("translationRequired").getBoolean() &&
                        childNode.hasProperty("translationFileType") &&
                        childNode.hasProperty("sourcePath") &&
                        childNode.getProperty("translationFileType").getString().equalsIgnoreCase("ASSET")
                ) {
                    if (translationProjectVersion.equals(TranslationProjectVersion.V1)) {
                        String bufferPath = childNode.getProperty("addedSourcePath").getString();
                        translationOutputSrcBufferSet.add(bufferPath);
                    }
                    translationChildPageReferenceSet.add(childNode.getPath());
                }
            }
        }
    }

    default boolean isGuidesProjectForCleanup(Node projectNode)
            throws RepositoryException {
        // The mere presence of deleteProjectAfterCompletion marks the project for cleanup; its
        // value is never read.
        return projectNode.hasProperty("deleteProjectAfterCompletion");
    }

    /**
     * Returns true only if every recorded page is finished, and an empty set also gives true. A
     * page is finished when translationStatus is APPROVED or REJECTED in any case and its
     * sourcePath is outside translation_output. For V2, guidesTranslationStatus must also equal
     * COMPLETED, ignoring case. For example, a V2 page with status "approved" but no
     * guidesTranslationStatus makes the whole result false.
     */
    default boolean isProjectCompleted(Set<String> translationChildPageReferenceSet, Session session,
                                              TranslationProjectVersion translationProjectVersion)
            throws RepositoryException {

        for (String childPageReference : translationChildPageReferenceSet) {
            Node childPageNode = session.getNode(childPageReference);
            if (!childPageNode.hasProperty("translationStatus")) {
                return false;
            }
            String status = childPageNode.getProperty("translationStatus").getString();
            // sourcePath is read before the status checks; populateChildPageAndSrcBufferData
            // records only pages that had this property.
            String sourcePath = childPageNode.getProperty("sourcePath").getString();
            Set<String> finalSchedTranslationStatuses = new HashSet<>(
                    Arrays.asList("APPROVED", "REJECTED"));
            if (!finalSchedTranslationStatuses.contains(status.toUpperCase())) {
                return false;
            }
            // A page whose source path still points into the translation_output buffer counts as
            // not finished.
            if (sourcePath.startsWith("/content/dam/projects/translation_output") ) {
                return false;
            }
            if (translationProjectVersion.equals(TranslationProjectVersion.V2)) {
                if (!childPageNode.hasProperty("guidesTranslationStatus") ||
                        !childPageNode.getProperty("guidesTranslationStatus"). getString().equalsIgnoreCase("COMPLETED"))
                    return false;
            }
        }

        return true;
    }

    default String getUUID() {
        return UUID.randomUUID().toString();
    }

    default String getThreadLog() {
        // Appended to log messages so that entries written by concurrent threads can be told
        // apart.
        return ", Thread ID : " + Thread.currentThread().getId();
    }

 }
