/*
 * Consumes translation sync jobs. For each selected source topic and each destination path, it
 * prepares a translation input asset filled with the chosen source version, then starts the WCM
 * prepare-translation-project workflow over those inputs. process opens a resolver for the
 * triggering user and calls syncTranslateCopies, which validates the request, splits the entries
 * into chunks and commits each chunk through processChunk, processAsset, createSourceAssetForWCM
 * and updateWCMInputCopyWithSource. The map of destination language to input paths is filled by
 * the chunk loop and consumed by createTranslationProjects. That map, the temp folder, the count
 * of committed chunks and whether workflows were started are saved through JobResumeService, so a
 * retried job skips finished work.
 */
package com.adobe.fmdita.translationv2;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.AEMStaticClass;
import com.adobe.fmdita.common.BreakXml;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.translationentities.Config;
import com.adobe.fmdita.translationentities.SyncJson;
import com.adobe.fmdita.translationentities.SyncJsonWrapper;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationservices.GuidesTranslationServiceV2;
import com.adobe.fmdita.translationservices.TranslationNotificationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;
import com.adobe.fmdita.translationservices.xliff.TranslationXLIFFConversionService;
import com.adobe.fmdita.translationv2.dto.TranslationSyncJobModel;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.TempUUIDConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.xmltranslation.dto.DitaToXliffDTO;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.utils.dto.JobModel;
import com.adobe.guides.utils.service.JobResumeService;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.jcr.version.VersionManager;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Registered as a Sling job consumer for the translation sync topic, so each queued job on that
 * topic is handed to process.
 */
@Component(service = JobConsumer.class, property = {
        JobConsumer.PROPERTY_TOPICS + "=com/adobe/guides/translation/sync"
})
public class TranslationSyncProjectJob implements JobConsumer {

    private static final Logger log = LoggerFactory.getLogger(TranslationSyncProjectJob.class);
    // Upper bound on input copies written per repository save. getChunkSize divides it by the
    // destination count of the first entry, e.g. 4 destinations give chunks of 50 source entries,
    // about 200 copies per save.
    private static final Integer SAVE_BATCH_SIZE = 200;
    private final ReferenceFactory referenceFactory = ReferenceFactory.getInstance();
    // UUID generation step run by addSiblingUuidToLanguageCopy through a CORChain on each newly
    // created destination language copy.
    private final COR<CORPostProcessPOJO> corUuidGeneration = (COR) new CORUuidGeneration();
    // Returned by isLanguageCopyLocked. Because it is true, any destination copy that already
    // exists is treated as locked, and its translation input is built as a buffer asset in the
    // temp folder instead.
    private static final boolean IS_LANGUAGE_COPY_ALWAYS_LOCKED = true;

    // Project types accepted by syncTranslateCopies; any other value fails the job before anything
    // is written. add_existing also triggers cleanup of matching draft pages, and the two add_new
    // types get completion settings stamped on the project folder.
    private static final Set<String> VALID_PROJECT_TYPES = new HashSet<>(Arrays.asList("add_new", "add_new_multi_lang", "add_existing"));

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private TranslationUtils translationUtils;

    @Reference
    private SessionUtils sessionUtils;

    @Reference
    private ConfigManagerUtil configManager;

    @Reference
    private WorkflowService wfService;

    @Reference
    private JobResumeService jobResumeService;

    // Splits an input asset into components; used only when component-based translation is on and
    // XLIFF export is off.
    private final BreakXml breakXml = new BreakXml();

    @Reference
    private TranslationXLIFFConversionService translationXLIFFConversionService;

    @Reference
    private MimeTypeService mimeTypeService;

    @Reference
    private TranslationNotificationService translationNotificationService;

    @Reference
    private TranslationServiceFactory translationServiceFactory;

    // Flag written as true on the input copy's jcr:content when it is filled for translation;
    // GUIDES_IN_PROGRESS_BLOCKED_ON records the time it was set. updateWCMInputCopyWithSource
    // refuses an input whose node already carries the flag as true.
    public static final String GUIDES_IN_PROGRESS_TRANSLATION = "guidesInProgressTranslation";
    public static final String GUIDES_IN_PROGRESS_BLOCKED_ON = "guidesInProgressBlockedOn";

    @Override
    public JobResult process(Job job) {
        log.info("Processing the translation sync job");
        boolean pass = false;
        // triggeredByUser selects the resolver identity and the workflow initiator; executionId
        // keys the saved resume state across retries of this job.
        final String triggeredByUser = job.getProperty("triggeredByUser", String.class);
        final String executionId = job.getProperty("executionId", String.class);
        // The request arrives as JSON in a single job property and is parsed outside the try, so
        // the finally block can still read the project path and title for the failure
        // notification.
        SyncTranslateJobDTO syncTranslateJobDTO = (PublishUtils.gson).fromJson(job.getProperty("syncTranslateJobDto", String.class), SyncTranslateJobDTO.class);
        try (ClosableUserResolver loggedInResolver = new ClosableUserResolver(resolverFactory, "fmdita-serviceuser", triggeredByUser)) {
            // Work runs as the triggering user when a user resolver is available, and otherwise
            // with the service resolver. The session is set to save as a workflow process before
            // any repository writes.
            ResourceResolver resolver = loggedInResolver.getUserResolver().orElse(loggedInResolver.getResolver());
            sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
            Session session = resolver.adaptTo(Session.class);
            this.syncTranslateCopies(resolver, session, syncTranslateJobDTO, triggeredByUser, executionId);
            // pass becomes true only after syncTranslateCopies returns normally. Any exception
            // leaves it false and returns FAILED, so Sling may retry the job.
            pass = true;
        } catch (Exception e) {
            log.error("Error while processing the translation sync job", e);
            return JobResult.FAILED;
        } finally {
            // The failure notification goes out only on the final retry, not on every failed
            // attempt.
            if (!pass && translationUtils.isLastRetryForJob(job))
                translationNotificationService.sendSyncNotification(pass, syncTranslateJobDTO.getSyncJsonWrapper().projectPath, syncTranslateJobDTO.getSyncJsonWrapper().projectTitle, triggeredByUser);
            // Saved resume state is cleared once the job succeeds or its last retry has run, so an
            // intermediate retry resumes after the committed chunks in the same temp folder.
            if (pass || translationUtils.isLastRetryForJob(job))
                jobResumeService.cleanUpJobState(new TranslationSyncJobModel().setExecutionId(executionId));
        }
        log.info("Translation sync job completed successfully");
        return JobResult.OK;
    }

    // Drives one sync run. It validates the request, restores any saved resume state, and builds
    // translation inputs chunk by chunk, saving a checkpoint after each chunk. It then configures
    // the language roots, starts the WCM workflows and stamps the project folder. A missing
    // translation config, an empty selection or an unknown project type throws
    // ApplicationException before any write.
    public void syncTranslateCopies(ResourceResolver resolver, Session session, SyncTranslateJobDTO syncTranslateJobDTO, String triggeredByUser,
                                    String executionId)
            throws RepositoryException, ApplicationException, WorkflowException {
        Config config = translationUtils.getConfigFromPath(syncTranslateJobDTO.getPayload(), session);
        if (config == null) {
            throw new ApplicationException("No translation cloud configuration has been set for the ditamap");
        }
        SyncJsonWrapper syncJsonWrapper = syncTranslateJobDTO.getSyncJsonWrapper();
        if (syncJsonWrapper.syncJsons.isEmpty()) {
            throw new ApplicationException("No topic selected");
        }
        if (!VALID_PROJECT_TYPES.contains(syncTranslateJobDTO.getProjectType())) {
            log.error("Invalid Project type : {}", syncTranslateJobDTO.getProjectType());
            throw new ApplicationException("Invalid Project type : " + syncTranslateJobDTO.getProjectType());
        }
        // For XLIFF export, the conversion configuration files in the temp directory are cleared
        // before this run converts anything.
        if (syncTranslateJobDTO.getXliffExport()) {
            translationXLIFFConversionService.cleanupConfigurationFilesFromTempDirectory();
        }

        // Component-based translation defaults to on when the component.translation setting is
        // absent.
        boolean isComponentBasedTranslation = PropertiesUtil.toBoolean(configManager.getConfig("component.translation"), true);
        // A fresh run buffers its inputs under a new random folder below translation_output. A
        // resumed run replaces this with the saved folder, so chunks from different attempts share
        // one folder.
        String tempTranslationFileFolder = PathUtils.appendPath("/content/dam/projects/translation_output", UUID.randomUUID().toString());
        Map<String, List<String>> assetsToBeAddedToProject = new HashMap<>();
        // Chunk size is derived from the first entry's destination count only and then applied to
        // all entries.
        int chunkSize = getChunkSize(syncJsonWrapper.syncJsons.get(0));
        int alreadyProcessedChunks = 0;
        boolean wcmWorkflowsTriggered = false;

        Optional<JobModel> translationJobModel = jobResumeService.fetchSavedJobState(new TranslationSyncJobModel().setExecutionId(executionId));

        // On a retry with saved state, the temp folder, asset map, chunk size, committed-chunk
        // count and workflow flag are restored. Chunk numbering and buffer paths therefore match
        // the earlier attempt.
        if (translationJobModel.isPresent()) {
            TranslationSyncJobModel jobModel = (TranslationSyncJobModel) translationJobModel.get();
            tempTranslationFileFolder = jobModel.getTempTranslationFileFolder();
            assetsToBeAddedToProject = jobModel.getAssetsToBeAddedToProject();
            chunkSize = jobModel.getChunkSize();
            alreadyProcessedChunks = jobModel.getAlreadyProcessedChunks();
            wcmWorkflowsTriggered = jobModel.isWcmWorkflowsTriggered();
        }

        String projectFolderPath = syncTranslateJobDTO.getSyncJsonWrapper().projectPath;
        // The source language is read from the first entry's source path and used for the whole
        // run.
        String srcLangCode = translationUtils.getLanguage(syncJsonWrapper.syncJsons.get(0).source);
        JobDto jobDto = new JobDto(syncTranslateJobDTO, projectFolderPath, tempTranslationFileFolder, syncTranslateJobDTO.getPayload(), srcLangCode, isComponentBasedTranslation);
        // Used in processChunk to resolve each entry's requested version to a version name.
        VersionManager vm = session.getWorkspace().getVersionManager();
        // Checkpoint saved after each chunk and after the workflows start; it begins from the
        // restored or fresh values above.
        TranslationSyncJobModel jobModel = new TranslationSyncJobModel();
        jobModel.setChunkSize(chunkSize)
                .setAssetsToBeAddedToProject(assetsToBeAddedToProject)
                .setTempTranslationFileFolder(tempTranslationFileFolder)
                .setAlreadyProcessedChunks(alreadyProcessedChunks)
                .setWcmWorkflowsTriggered(wcmWorkflowsTriggered)
                .setExecutionId(executionId);

        log.info("Batch size for the translation sync job is : {}", chunkSize);
        final AtomicInteger counter = new AtomicInteger();
        int finalChunkSize = chunkSize;
        // Entries are grouped by running index divided by chunk size, e.g. 450 entries with size
        // 200 fall into groups 0, 1 and 2 holding 200, 200 and 50. The counter supplies the index
        // that the grouping lambda lacks. Resume skipping depends on a retry producing the same
        // groups from the same entries and restored size.
        Collection<List<SyncJson>> syncJsonChunks = syncJsonWrapper.syncJsons
                .stream()
                .collect(Collectors.groupingBy(it -> counter.getAndIncrement() / finalChunkSize))
                .values();

        // For add_existing, draft child pages of existing translation jobs that point at this
        // request's destination paths are rejected and deleted before new inputs are created.
        if (syncTranslateJobDTO.getProjectType().equals("add_existing")) {
            cleanupExistingTranslationAssets(resolver, session, syncJsonWrapper);
        }

        int i = 0;
        // Chunks numbered up to alreadyProcessedChunks were committed by an earlier attempt and
        // are skipped. After each new chunk commits, its number and the grown asset map are saved,
        // so a later retry resumes right after it.
        for (List<SyncJson> syncJsonChunk : syncJsonChunks) {
            i++;
            if (i <= alreadyProcessedChunks) {
                log.info("Skipping chunk number : {} as it has already been processed", i);
                continue;
            }
            processChunk(resolver, session, jobDto, syncJsonChunk, vm, assetsToBeAddedToProject);
            log.info("Processed chunk number : {} out of total : {}", i, syncJsonChunks.size());
            jobModel.setAlreadyProcessedChunks(i).setAssetsToBeAddedToProject(assetsToBeAddedToProject);
            jobResumeService.saveJobState(session, jobModel);
        }
        log.info("Guides work in sync translate job completed successfully");
        // Workflows start at most once per saved state. The step is skipped when nothing was
        // collected or a previous attempt already started them, and the flag is saved right after,
        // so a retry past this point does not start them again.
        if (!assetsToBeAddedToProject.isEmpty() && !wcmWorkflowsTriggered) {
            addConfigToAssetCarryingFolders(session, config, assetsToBeAddedToProject);
            createTranslationProjects(resolver, jobDto, assetsToBeAddedToProject, triggeredByUser);
            addMetadataToTranslationProjectFolder(session, syncTranslateJobDTO, projectFolderPath, tempTranslationFileFolder);
            wcmWorkflowsTriggered = true;
            jobModel.setWcmWorkflowsTriggered(wcmWorkflowsTriggered);
            jobResumeService.saveJobState(session, jobModel);
        }
    }

    // Finds the matching draft child pages and returns early when there are none. Otherwise it
    // rejects their buffered translations through the V2 service, then deletes the pages.
    // Rejection comes first because it works from the child page paths that the deletion removes.
    void cleanupExistingTranslationAssets(ResourceResolver resolver, Session session, SyncJsonWrapper syncJsonWrapper) throws ApplicationException, RepositoryException {
        Map<String, List<String>> existingJobToChildPagesMap = getExistingChildPageForDestinationPaths(session, syncJsonWrapper);
        if(MapUtils.isEmpty(existingJobToChildPagesMap)) {
            return;
        }
        // scopingProject must exist on the project folder node; JCR getProperty throws when it is
        // missing.
        boolean isScopingProject = session.getNode(syncJsonWrapper.projectPath).getProperty("scopingProject").getBoolean();
        cleanupExistingTranslationBuffer(session, existingJobToChildPagesMap, isScopingProject);
        cleanupExistingChildPages(resolver, existingJobToChildPagesMap);
    }

    // Builds a map from translation job path to child page paths to clean up. Jobs are read under
    // each project node's jcr:content/dashboard/gadgets by the translationjob* name pattern. A job
    // is kept only when its destinationLanguage is one of the requested languages and its status
    // is DRAFT. Its child pages are then read from the bucket nodes under child_pages.
    private Map<String, List<String>> getExistingChildPageForDestinationPaths(Session session, SyncJsonWrapper syncJsonWrapper) throws RepositoryException, ApplicationException {
        Map<String, List<String>> existingJobToChildPagesMap = new HashMap<>();
        Set<String> allDestinationPaths = syncJsonWrapper.syncJsons
                .stream()
                .map(syncJson -> syncJson.destinations)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()
                );
        Set<String> destLanguagesToUpdate = allDestinationPaths
                .stream()
                .map(translationUtils::getLanguage)
                .collect(Collectors.toSet()
                );
        Node projectFolderNode = session.getNode(syncJsonWrapper.projectPath);
        boolean isScopingProject = projectFolderNode.getProperty("scopingProject").getBoolean();
        NodeIterator projectNodeIterator = projectFolderNode.getNodes();
        while (projectNodeIterator.hasNext()) {
            Node projectNode = projectNodeIterator.nextNode();
            // Every child of the project folder is expected to have this gadgets node; getNode
            // throws for one that lacks it.
            NodeIterator translationJobIterator = projectNode.getNode("jcr:content/dashboard/gadgets").getNodes("translationjob*");
            while (translationJobIterator.hasNext()) {
                Node translationJobNode = translationJobIterator.nextNode();
                if (destLanguagesToUpdate.contains(translationJobNode.getProperty("destinationLanguage").getString())
                        && translationJobNode.getProperty("translationStatus").getString().equals("DRAFT")
                ) {
                    Node childPagesNode = translationJobNode.getNode("child_pages");
                    List<Node> allChildPagesBucketNodes = translationUtils.getAllBucketNodesContainingChildNodes(childPagesNode);
                    for (Node bucketNode : allChildPagesBucketNodes) {
                        NodeIterator childNodesInsideBucketIterator = bucketNode.getNodes();
                        while (childNodesInsideBucketIterator.hasNext()) {
                            Node childNode = childNodesInsideBucketIterator.nextNode();
                            populateExistingChildPageForDestinationPath(session, isScopingProject, childNode, translationJobNode.getPath(), allDestinationPaths, existingJobToChildPagesMap);
                        }
                    }
                }
            }
        }
        return existingJobToChildPagesMap;
    }

    // Records childNode under translationJobPath when it is a DRAFT page whose translationFileType
    // is ASSET (compared ignoring case) and whose computed target path is one of the requested
    // destinations. Pages without a type or source path are ignored.
    private void populateExistingChildPageForDestinationPath(Session session, boolean isScopingProject, Node childNode, String translationJobPath, Set<String> allDestinationPaths, Map<String, List<String>> existingJobToChildPagesMap) throws RepositoryException, ApplicationException {
        if (childNode.hasProperty("translationFileType")
                && childNode.hasProperty("sourcePath")
                && childNode.getProperty("translationFileType").getString()
                .equalsIgnoreCase("ASSET")
                && childNode.getProperty("translationStatus").getString().equals("DRAFT")) {
            final String sourcePath = childNode.getProperty("sourcePath").getString();
            // The node at sourcePath must still exist; getNode throws otherwise and fails the
            // cleanup.
            final Node sourceNode = session.getNode(sourcePath);

            String targetNodePath;
            // For scoping projects the target is the source file path with its first /src/ segment
            // replaced by /dest/, using the languages stored on the asset, e.g.
            // /content/dam/docs/en/t.dita with en and fr gives /content/dam/docs/fr/t.dita.
            if(isScopingProject) {
                String srcNodePath = translationUtils.getSourceFilePathForTranslation(sourceNode, session);
                String srcLangCode = sourceNode.getNode("jcr:content").getProperty("guidesSrcLang").getString();
                String destLangCode = sourceNode.getNode("jcr:content").getProperty("guidesDestLang").getString();
                targetNodePath = srcNodePath.replaceFirst("/" + srcLangCode + "/", "/" + destLangCode + "/");
            } else {
                targetNodePath = translationUtils.getTargetFilePathForTranslation(sourceNode, session);
            }

            // A blank target path never matches, so such pages are left untouched.
            if (StringUtils.isNoneBlank(targetNodePath) && allDestinationPaths.contains(targetNodePath)) {
                existingJobToChildPagesMap.computeIfAbsent(translationJobPath, k -> new ArrayList<>()).add(childNode.getPath());
            }
        }
    }

    // Calls rejectTranslation for each collected child page within its job, passing the project's
    // scoping flag through to the V2 service.
    private void cleanupExistingTranslationBuffer(Session session, Map<String, List<String>> existingJobToChildPagesMap, boolean isScopingProject) throws ApplicationException {
        GuidesTranslationServiceV2 guidesTranslationServiceV2 = (GuidesTranslationServiceV2) translationServiceFactory.getTranslationServiceForProjectVersion(TranslationProjectVersion.V2);
        for (Map.Entry<String, List<String>> existingChildPagesEntry : existingJobToChildPagesMap.entrySet()) {
            final String translationJobPath = existingChildPagesEntry.getKey();
            final List<String> childPagePaths = existingChildPagesEntry.getValue();
            for (String childPagePath : childPagePaths) {
                guidesTranslationServiceV2.rejectTranslation(session, childPagePath, translationJobPath, isScopingProject);
            }
        }
    }

    // Deletes the collected child pages one job at a time, after their translations were rejected.
    private void cleanupExistingChildPages(ResourceResolver resolver, Map<String, List<String>> existingJobToChildPagesMap) throws ApplicationException {
        for (Map.Entry<String, List<String>> existingChildPagesEntry : existingJobToChildPagesMap.entrySet()) {
            final String translationJobPath = existingChildPagesEntry.getKey();
            final List<String> childPagePaths = existingChildPagesEntry.getValue();
            translationUtils.deleteTranslationJobChildPages(resolver, translationJobPath, childPagePaths);
        }
    }

    // Writes the translation cloud config property onto jcr:content of each language root that
    // holds a collected asset, creating that node as nt:unstructured if it is missing. Roots are
    // gathered in a set, so a root shared by many assets is written once. Multi-valued configs are
    // stored as arrays.
    void addConfigToAssetCarryingFolders(Session session, Config config, Map<String, List<String>> assetsToBeAddedToProject) throws RepositoryException, ApplicationException {
        // refresh(false) drops unsaved session changes, so the retried commit starts from the
        // persisted state.
        session.refresh(false);
        HashSet<String> validLangCopyPaths = new HashSet<>();
        for (Map.Entry<String, List<String>> assetPathListEntry : assetsToBeAddedToProject.entrySet()) {
            assetPathListEntry.getValue()
                    .forEach(path -> validLangCopyPaths.add(LanguageUtil.getLanguageRoot(path)));
        }

        // An empty result from commitWithRetry is turned into an ApplicationException by
        // orElseThrow, which fails the job before any workflow starts.
        new RetriableRepoOps<>(session).commitWithRetry(() -> {
                    for (String folderPath : validLangCopyPaths) {
                        Node folderNode = session.getNode(folderPath);
                        Node folderPropertyNode = JcrUtils.getOrAddNode(folderNode, "jcr:content", "nt:unstructured");

                        if (config.configValue.isMultiple()) {
                            folderPropertyNode.setProperty(config.configName, config.configValue.getValues());
                        } else {
                            folderPropertyNode.setProperty(config.configName, config.configValue.getValue());
                        }
                    }
                    session.save();
                    return true;
                }
        ).orElseThrow(() -> new ApplicationException("Error while adding config to assets carrying folder for translation project creation"));
    }

    // Stamps the project folder with the scoping and XLIFF flags. For add_new and
    // add_new_multi_lang it also stores the completion options and the project type; a later
    // add_existing run reads that type in createTranslationProjects to decide multilingual
    // handling.
    private void addMetadataToTranslationProjectFolder(Session session, SyncTranslateJobDTO syncTranslateJobDTO, String projectFolderPath, String tempTranslationFileFolder) throws RepositoryException, ApplicationException {
        // Discards pending changes so that only the properties below are saved by this commit.
        session.refresh(false);
        new RetriableRepoOps<>(session)
                .commitWithRetry(() -> {
                            Node projectFolderNode = session.getNode(projectFolderPath);
                            projectFolderNode.setProperty("scopingProject", syncTranslateJobDTO.getScopingProject());
                            projectFolderNode.setProperty("xliffExportProject", syncTranslateJobDTO.getXliffExport());
                            // This run's temp folder is merged into guidesBufferFoldersCreated
                            // through a set. A resumed run that reuses the same folder adds
                            // nothing, but the stored order of the values is not kept.
                            if (projectFolderNode.hasProperty("guidesBufferFoldersCreated")) {
                                Set<String> bufferFolderPathSet = new HashSet<>();
                                for (Value bufferFolderValue : projectFolderNode.getProperty("guidesBufferFoldersCreated").getValues()) {
                                    bufferFolderPathSet.add(bufferFolderValue.getString());
                                }
                                bufferFolderPathSet.add(tempTranslationFileFolder);
                                projectFolderNode.setProperty("guidesBufferFoldersCreated", bufferFolderPathSet.toArray(new String[0]));
                            } else {
                                projectFolderNode.setProperty("guidesBufferFoldersCreated", new String[]{tempTranslationFileFolder});
                            }
                            if ((syncTranslateJobDTO.getProjectType().equals("add_new")
                                    || syncTranslateJobDTO.getProjectType().equals("add_new_multi_lang"))) {
                                projectFolderNode.setProperty("disableProjectAfterCompletion", syncTranslateJobDTO.getDisableProjectAfterCompletion());
                                projectFolderNode.setProperty("deleteProjectAfterCompletion", syncTranslateJobDTO.getDeleteProjectAfterCompletion());
                                projectFolderNode.setProperty("guidesTranslationProjectType", syncTranslateJobDTO.getProjectType());
                            }
                            session.save();
                            return true;
                        }
                ).orElseThrow(() -> new ApplicationException("Error while processing the translation sync job for path : " + projectFolderPath));
    }


    @VisibleForTesting
    void createTranslationProjects(ResourceResolver resolver, JobDto jobDto, Map<String, List<String>> assetsToBeAddedToProject, String triggeredByUser) throws WorkflowException, RepositoryException, ApplicationException {
        String randomUUID = UUID.randomUUID().toString();
        Session session = resolver.adaptTo(Session.class);
        List<String> guidesWorkflowIds = new ArrayList<>();
        String projectFolderPath = jobDto.getSyncTranslateJobDTO().getSyncJsonWrapper().projectPath;
        boolean isMultiLingual = false;
        // A project counts as multilingual when this request is add_new_multi_lang, or when an
        // existing project folder was created with that type.
        if (jobDto.getSyncTranslateJobDTO().getProjectType().equals("add_new_multi_lang")) {
            isMultiLingual = true;
        } else {
            if (session.nodeExists(projectFolderPath)) {
                Node projectFolderNode = session.getNode(projectFolderPath);
                if (projectFolderNode.hasProperty("guidesTranslationProjectType")) {
                    isMultiLingual = projectFolderNode.getProperty("guidesTranslationProjectType").getString().equals("add_new_multi_lang");
                }
            }
        }
        if (isMultiLingual) {
            // A multilingual project gets a single workflow, id randomUUID|1. It covers every
            // destination language joined with ';' and the union of all their source paths.
            String guidesWorkflowId = randomUUID + "|" + 1;
            guidesWorkflowIds.add(guidesWorkflowId);
            updateProjectVersionAndWorkflowIds(session, projectFolderPath, guidesWorkflowIds);
            List<String> destLangCodes = new ArrayList<>();
            Set<String> assetPaths = new HashSet<>();
            for (Map.Entry<String, List<String>> assetPathListEntry : assetsToBeAddedToProject.entrySet()) {
                String destLangCode = assetPathListEntry.getKey();
                destLangCodes.add(destLangCode);
                assetPaths.addAll(getSourceAssetPaths(jobDto.getTempTranslationFileFolder(), assetPathListEntry.getValue(), destLangCode));
            }
            String sourcePathList = String.join(";", assetPaths);
            String translateLanguages = String.join(";", destLangCodes);
            // The payload is the language root of the path that AEMStaticClass.getFakeLanguagePath
            // builds from the root map for the first destination language.
            String payloadString = LanguageUtil.getLanguageRoot(AEMStaticClass.getFakeLanguagePath(
                    jobDto.getRootDitaMapPath(),
                    jobDto.getSrcLangCode(),
                    destLangCodes.get(0),
                    session
            ));
            startPrepareTranslationWorkflow(resolver, jobDto, payloadString, translateLanguages, sourcePathList, guidesWorkflowId, triggeredByUser);
            return;
        }

        // Otherwise each destination language gets its own id, e.g. three languages give uuid|1,
        // uuid|2 and uuid|3. The loop below hands them out by index in the map's iteration order.
        IntStream.range(1, assetsToBeAddedToProject.size() + 1)
                .forEach(i -> {
                    String guidesWorkflowId = randomUUID + "|" + i;
                    guidesWorkflowIds.add(guidesWorkflowId);
                });

        updateProjectVersionAndWorkflowIds(session, projectFolderPath, guidesWorkflowIds);
        int i = 0;
        for (Map.Entry<String, List<String>> assetPathListEntry : assetsToBeAddedToProject.entrySet()) {
            String destLangCode = assetPathListEntry.getKey();
            // translateLanguages keeps a trailing ';' even for one language, e.g. fr becomes fr;.
            String translateLanguages = destLangCode + ";";
            Set<String> assetPaths = getSourceAssetPaths(jobDto.getTempTranslationFileFolder(), assetPathListEntry.getValue(), destLangCode);
            String sourcePathList = String.join(";", assetPaths);
            String payloadString = LanguageUtil.getLanguageRoot(AEMStaticClass.getFakeLanguagePath(
                    jobDto.getRootDitaMapPath(),
                    jobDto.getSrcLangCode(),
                    destLangCode,
                    session
            ));
            startPrepareTranslationWorkflow(resolver, jobDto, payloadString, translateLanguages, sourcePathList, guidesWorkflowIds.get(i++), triggeredByUser);
        }
    }


    // Marks the project folder as a V2 translation project and replaces guidesWorkflowIdsCreated
    // with the given ids, committing with retry. A failed commit becomes an ApplicationException.
    @VisibleForTesting
    void updateProjectVersionAndWorkflowIds(Session session, String projectFolderPath, List<String> guidesWorkflowIds) throws ApplicationException {
        new RetriableRepoOps<>(session).commitWithRetry(() -> {
                    Node projectFolderNode = session.getNode(projectFolderPath);
                    projectFolderNode.setProperty("guidesTranslationProjectVersion", "V2");
                    projectFolderNode.setProperty("guidesWorkflowIdsCreated", guidesWorkflowIds.toArray(new String[0]));
                    session.save();
                    return true;
                })
                .orElseThrow(() -> new ApplicationException("Error while updating guides translation project version and workflow Ids for Project Folder " + projectFolderPath));
    }

    // Reduces one language's paths to what the workflow reads. Any path inside this run's temp
    // folder collapses to that folder's language subfolder, so all fr buffer assets become the
    // single entry temp/fr. Language copies outside the temp folder stay as they are, and the set
    // drops duplicates.
    private Set<String> getSourceAssetPaths(String tempTranslationFileFolder, List<String> pathList, String destLangCode) {
        Set<String> sourcePaths = new HashSet<>();
        pathList.forEach(path -> {
            if (path.startsWith(tempTranslationFileFolder)) {
                sourcePaths.add(PathUtils.appendPath(tempTranslationFileFolder, destLangCode));
            } else {
                sourcePaths.add(path);
            }
        });
        return sourcePaths;
    }

    // Launches the prepare_translation_project workflow model on payloadString for the session
    // behind resolver.
    @VisibleForTesting
    void startPrepareTranslationWorkflow(ResourceResolver resolver, JobDto jobDto, String payloadString, String translateLanguages, String sourcePathList, String guidesWorkflowId, String triggeredByUser) throws WorkflowException {
        WorkflowSession wfSession = wfService.getWorkflowSession(resolver.adaptTo(Session.class));
        WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", payloadString);
        WorkflowModel wfModel = wfSession.getModel("/var/workflow/models/wcm-translation/prepare_translation_project");
        wfData.getMetaDataMap().put("translateLanguages", translateLanguages);
        wfData.getMetaDataMap().put("languageList", translateLanguages);
        wfData.getMetaDataMap().put("sourcePathList", sourcePathList);
        wfData.getMetaDataMap().put("cq:userMetaDataCustomPersistenceEnabled", false);
        wfData.getMetaDataMap().put("autoApproveFlag", true);
        wfData.getMetaDataMap().put("noretry", true);
        wfData.getMetaDataMap().put("assetUpdateSourceRoot", LanguageUtil.getLanguageRoot(jobDto.getRootDitaMapPath()));
        wfData.getMetaDataMap().put("initiatorUserId", triggeredByUser);
        wfData.getMetaDataMap().put("projectTitle", jobDto.getSyncTranslateJobDTO().getSyncJsonWrapper().projectTitle);
        wfData.getMetaDataMap().put("projectType", jobDto.getSyncTranslateJobDTO().getProjectType());
        wfData.getMetaDataMap().put("updateAssetsWorkflow", false);
        wfData.getMetaDataMap().put("language", jobDto.getSrcLangCode());
        wfData.getMetaDataMap().put("projectFolderPath", jobDto.getSyncTranslateJobDTO().getSyncJsonWrapper().projectPath);
        // syncTranslateId carries the same id that was stored in guidesWorkflowIdsCreated on the
        // project folder, linking each workflow to its project.
        wfData.getMetaDataMap().put("syncTranslateId", guidesWorkflowId);
        wfData.getMetaDataMap().put("workflowTitle", "");
        if (log.isDebugEnabled()) {
            log.debug("Translation metadataMap json : {}", PublishUtils.gson.toJson(wfData.getMetaDataMap()));
        }
        log.debug("Translation JCR_PATH : {}", payloadString);
        log.info("Translation workflow started for projectTitle : {}, syncTranslateId : {}, translatedLanguages : {}, projectType : {}, projectPath : {}",
                jobDto.getSyncTranslateJobDTO().getSyncJsonWrapper().projectTitle,
                guidesWorkflowId,
                translateLanguages,
                jobDto.getSyncTranslateJobDTO().getProjectType(),
                jobDto.getSyncTranslateJobDTO().getSyncJsonWrapper().projectPath
        );
        wfSession.startWorkflow(wfModel, wfData);
    }

    // Processes one chunk inside a single retried commit, and one save covers the whole chunk.
    // Each entry's version name is resolved once, then every destination is handled as its own
    // AssetDto. assetsToBeAddedToProject grows as a side effect.
    private void processChunk(ResourceResolver resolver, Session session, JobDto jobDto, List<SyncJson> syncJsonChunk, VersionManager vm, Map<String, List<String>> assetsToBeAddedToProject)
            throws ApplicationException {
        new RetriableRepoOps<>(session)
                .commitWithRetry(() -> {
                            try {
                                for (SyncJson syncJson : syncJsonChunk) {
                                    String sourceAssetPath = syncJson.source;
                                    String version = syncJson.version;
                                    String srcVersionName = translationUtils.getSourceVersionName(vm, sourceAssetPath, version);
                                    for (String destAssetPath : syncJson.destinations) {
                                        String destLangCode = translationUtils.getLanguage(destAssetPath);
                                        AssetDto assetDto = new AssetDto(jobDto, sourceAssetPath, srcVersionName, destAssetPath, destLangCode);
                                        processAsset(resolver, session, assetsToBeAddedToProject, assetDto);
                                    }
                                }
                            } catch (Exception e) {
                                throw new GuidesException("Error while processing the translation sync job for chunk", e);
                            }
                            session.save();
                            return true;
                        }
                ).orElseThrow(() ->
                        new ApplicationException("Error while processing the translation sync job for chunk"));
    }

    // Creates the translation input for one source and destination pair and records its path under
    // the destination language. For non-scoping projects, the source version is also marked
    // INPROGRESS for that language and project.
    private void processAsset(ResourceResolver resolver, Session session, Map<String, List<String>> assetsToBeAddedToProject, AssetDto assetDto)
            throws RepositoryException, ApplicationException, DxmlInvalidResourceException, IOException, SAXException {
        String assetPathToBeAddedInProject = createSourceAssetForWCM(resolver, session, assetDto);
        // Keeps one list per destination language; the map is shared across chunks and restored on
        // resume.
        assetsToBeAddedToProject.putIfAbsent(assetDto.getDestLangCode(), new ArrayList<>());
        assetsToBeAddedToProject.get(assetDto.getDestLangCode()).add(assetPathToBeAddedInProject);
        if (!assetDto.getJobDTO().getSyncTranslateJobDTO().getScopingProject()) {
            translationUtils.setTranslatedVersion(session, assetDto.getSourceAssetPath(), assetDto.getSourceVersion(), assetDto.getDestLangCode(), null,
                    TranslationStatus.INPROGRESS, assetDto.getJobDTO().getProjectFolderPath());
        }
        // Component splitting works on the input asset itself and is skipped for XLIFF export,
        // whose input is not DITA.
        if (assetDto.getJobDTO().isComponentBasedTranslation() && !assetDto.getJobDTO().getSyncTranslateJobDTO().getXliffExport()) {
            log.info("Component based translation is enabled, breaking the XML into components");
            breakXml.breakXmlToElementsV2(session.getNode(assetPathToBeAddedInProject));
        }
    }

    // Builds the buffer path for a source in the destination-language folder under
    // tempTranslationFileFolder, nesting the full source path below that folder.
    String getTempAssetPath(String tempTranslationFileFolder, String destLangCode, String source, Session session, boolean isXliffExport) {
        String tempDestFolder = PathUtils.appendPath(tempTranslationFileFolder, destLangCode);
        String tempAssetPath = PathUtils.appendPath(tempDestFolder, source);
        // In UUID mode, the source UUID plus the source extension is converted to a temp
        // reference, and only that reference's file name is placed in the language folder.
        if (Environment.isUUID()) {
            String uuid = translationUtils.getUuid(source, session) + "." + FilenameUtils.getExtension(source);

            com.adobe.fmdita.uuid.Reference refUuid = (com.adobe.fmdita.uuid.Reference) referenceFactory.getReference(null, uuid)
                    .accept(new TempUUIDConverter(TempUUIDConverter.TYPE.UUID_TO_TEMP));

            tempAssetPath = PathUtils.appendPath(tempDestFolder, FilenameUtils.getName(refUuid.toString()));
        }
        // For XLIFF export of DITA sources, the extension is dropped and .xlf appended, matching
        // the XLIFF content that updateWCMInputCopyWithSource stores there.
        if (isXliffExport && FileUtils.isDitaAsset(source)) {
            tempAssetPath = StringUtils.stripEnd(PathUtils.getNodePathWithoutExtension(tempAssetPath), "/") + ".xlf";
        }
        return tempAssetPath;
    }

    // Chooses and prepares the asset that the WCM workflow translates, stores it as
    // wcmInputFilePath and returns that path.
    private String createSourceAssetForWCM(ResourceResolver resolver, Session session, AssetDto assetDto)
            throws RepositoryException, ApplicationException, DxmlInvalidResourceException, IOException, SAXException {
        SyncTranslateJobDTO syncTranslateJobDTO = assetDto.getJobDTO().getSyncTranslateJobDTO();
        String sourceAssetPath = assetDto.getSourceAssetPath();
        String destAssetPath = assetDto.getDestAssetPath();
        String destLangCode = assetDto.getDestLangCode();
        boolean destAssetPathExist = session.nodeExists(destAssetPath);

        // For a non-scoping project with a missing destination, an empty language copy is created
        // at the destination, given UUID data and used directly as the input.
        if (!destAssetPathExist && !syncTranslateJobDTO.getScopingProject()) {
            createEmptyLanguageCopy(resolver, session, sourceAssetPath, destAssetPath);
            addSiblingUuidToLanguageCopy(resolver, session, sourceAssetPath, destAssetPath, destLangCode);
            assetDto.setWcmInputFilePath(destAssetPath);
        }

        // Scoping projects, XLIFF export and any existing destination (isLanguageCopyLocked is
        // always true) use a buffer copy under the temp folder instead. With XLIFF this applies
        // even when the destination was created just above.
        if (syncTranslateJobDTO.getScopingProject() || (destAssetPathExist && isLanguageCopyLocked(session, assetDto.getDestAssetPath())) || syncTranslateJobDTO.getXliffExport()) {
            String tempAssetPath = getTempAssetPath(assetDto.getJobDTO().getTempTranslationFileFolder(), destLangCode, sourceAssetPath, session, syncTranslateJobDTO.getXliffExport());
            createEmptyLanguageCopy(resolver, session, sourceAssetPath, tempAssetPath);
            assetDto.setWcmInputFilePath(tempAssetPath);
        }

        updateWCMInputCopyWithSource(session, assetDto);
        String destIdentifier = destAssetPath;

        // In UUID mode the destination is identified by its UUID without extension; a destination
        // lacking one fails the asset with ApplicationException.
        if (Environment.isUUID() && !syncTranslateJobDTO.getScopingProject()) {
            destIdentifier = getUuid(destAssetPath, session)
                    .orElseThrow(() -> new ApplicationException("Destination language copy does not have a UUID"));
        }

        // Scoping projects get no guidesDestIdentifier, since no destination copy is involved.
        if (!syncTranslateJobDTO.getScopingProject()) {
            session.getNode(assetDto.getWcmInputFilePath()).getNode("jcr:content").setProperty("guidesDestIdentifier", destIdentifier);
        }

        return assetDto.getWcmInputFilePath();
    }

    // Returns the base name of the node's UUID value without any extension, e.g. abc.dita gives
    // abc. Returns empty when the node has no UUID.
    public Optional<String> getUuid(String assetPath, Session session) throws RepositoryException {
        String uuidProp = UuidUtils.getUUIDFromNode(session.getNode(assetPath));
        if (StringUtils.isNotEmpty(uuidProp)) {
            return Optional.of(FilenameUtils.getBaseName(uuidProp));
        }
        return Optional.empty();
    }

    // Creates an asset at destAssetPath with a small placeholder XML body and the source's MIME
    // type. updateWCMInputCopyWithSource later overwrites the original rendition with the real
    // content.
    void createEmptyLanguageCopy(ResourceResolver resolver, Session session, String sourceAssetPath, String destAssetPath) throws IOException, RepositoryException {
        try (
                InputStream is = new ByteArrayInputStream("<xml></xml>".getBytes(StandardCharsets.UTF_8))
        ) {
            String mimeType = getMimeType(session, sourceAssetPath);
            AssetManagerFacade assetManagerFacade = new AssetManagerFacade(resolver);
            assetManagerFacade.createAsset(destAssetPath, is, mimeType, false);
        }
        // The placeholder stream is closed by try-with-resources before this cloud-only marking
        // step runs.
        if (Environment.isCLOUD() && session.nodeExists(PathUtils.appendPath(destAssetPath, "jcr:content"))) {
            log.debug("Marking asset processed to bypass NUI daemon to pick up this language copy for post processing");
            session.getNode(PathUtils.appendPath(destAssetPath, "jcr:content")).setProperty("dam:assetState", "processed");
        }
    }

    // Files with a DITA extension take the MIME type stored for the source node; other files get
    // one from the file name through MimeTypeService.
    String getMimeType(Session session, String sourceAssetPath) {
        String mimeType;
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(sourceAssetPath))) {
            mimeType = NodeUtils.getMimeType(session, sourceAssetPath);
        } else {
            mimeType = mimeTypeService.getMimeType(FilenameUtils.getName(sourceAssetPath));
        }
        return mimeType;
    }

    // Runs only in UUID mode. It converts the source path reference to its UUID reference,
    // converts that to the variant for destLangCode, and runs the UUID generation chain on the new
    // copy with that reference. Finally it writes fmPostProcessedAt.
    void addSiblingUuidToLanguageCopy(ResourceResolver resolver, Session session, String sourceAssetPath, String destAssetPath, String destLangCode)
            throws RepositoryException, ApplicationException, SAXException {
        if (!Environment.isUUID()) {
            return;
        }
        com.adobe.fmdita.uuid.Reference refPathRef = referenceFactory.getReference(null, sourceAssetPath);
        UuidConverter uuidConverter = UuidConverter.getinstance(session);
        com.adobe.fmdita.uuid.Reference refUuid = (com.adobe.fmdita.uuid.Reference) refPathRef.accept(uuidConverter);
        LanguageConverter languageConverter = new LanguageConverter(destLangCode, session);
        refUuid = (com.adobe.fmdita.uuid.Reference) refUuid.accept(languageConverter);
        CORPostProcessPOJO corPostProcessPOJO = new CORPostProcessPOJO(0, destAssetPath, refUuid, session, resolver, null);
        CORChain chain = new CORChain(corPostProcessPOJO, corUuidGeneration);
        chain.execute();
        setPostProcessedAtInSync(session, destAssetPath);
    }

    // Composes fmPostProcessedAt as lastModified|identifier|created|1|0. The first part is the
    // original rendition's jcr:lastModified; the second and third are the asset node's identifier
    // and jcr:created. The rendition content node must exist, or getNode throws.
    private void setPostProcessedAtInSync(Session session, String destAssetPath) throws RepositoryException {
        Node destAssetNode = session.getNode(destAssetPath);
        String jcrCreatedAt = destAssetNode.getProperty("jcr:created").getString();
        String lastModifiedAt = session.getNode(PathUtils.appendPath(destAssetPath, "/jcr:content/renditions/original/jcr:content"))
                .getProperty("jcr:lastModified").getString();
        String fmPostProcessedAt = lastModifiedAt + "|" + destAssetNode.getIdentifier() + "|" + jcrCreatedAt + "|1|0";
        destAssetNode.getNode("jcr:content").setProperty("fmPostProcessedAt", fmPostProcessedAt);
    }

    // Fills the chosen input asset from the source version. It locks the copy, records both
    // languages, and copies metadata, title, source identifier, version and optional labels.
    // Finally it writes the version content, converted to XLIFF when needed, into the original
    // rendition.
    void updateWCMInputCopyWithSource(Session session, AssetDto assetDto) throws RepositoryException, ApplicationException, IOException, DxmlInvalidResourceException {
        SyncTranslateJobDTO syncTranslateJobDTO = assetDto.getJobDTO().getSyncTranslateJobDTO();
        String sourceAssetPath = assetDto.getSourceAssetPath();
        String sourceVersion = assetDto.getSourceVersion();
        String srcLangCode = assetDto.getJobDTO().getSrcLangCode();
        String wcmInputFilePath = assetDto.getWcmInputFilePath();
        String destLangCode = assetDto.getDestLangCode();
        // Precondition: createSourceAssetForWCM has already set wcmInputFilePath to an existing
        // node; otherwise the asset fails.
        if (!session.nodeExists(wcmInputFilePath)) {
            throw new ApplicationException("Destination language copy does not exist!");
        }
        Node wcmInputAssetNode = session.getNode(wcmInputFilePath);
        // An input already flagged in progress is refused, which fails the whole chunk commit.
        if (
                wcmInputAssetNode.hasProperty(GUIDES_IN_PROGRESS_TRANSLATION)
                        && wcmInputAssetNode.getProperty(GUIDES_IN_PROGRESS_TRANSLATION).getBoolean()
        ) {
            throw new ApplicationException("Destination language copy is locked!");
        }
        wcmInputAssetNode.getNode("jcr:content").setProperty(GUIDES_IN_PROGRESS_TRANSLATION, true);
        wcmInputAssetNode.getNode("jcr:content").setProperty(GUIDES_IN_PROGRESS_BLOCKED_ON, Calendar.getInstance());
        wcmInputAssetNode.getNode("jcr:content").setProperty("guidesSrcLang", srcLangCode);
        wcmInputAssetNode.getNode("jcr:content").setProperty("guidesDestLang", destLangCode);

        // namedoutputs and conditionpresets are copied from the current source metadata, not from
        // the version, and only when present. The input's jcr:content/metadata must already exist
        // as the target parent.
        if (session.nodeExists(PathUtils.appendPath(sourceAssetPath, "/jcr:content/metadata/namedoutputs"))) {
            JcrUtil.copy(session.getNode(PathUtils.appendPath(sourceAssetPath, "/jcr:content/metadata/namedoutputs")), session.getNode(wcmInputFilePath + "/jcr:content/metadata"), "namedoutputs");
        }
        if (session.nodeExists(PathUtils.appendPath(sourceAssetPath, "/jcr:content/metadata/conditionpresets"))) {
            JcrUtil.copy(session.getNode(PathUtils.appendPath(sourceAssetPath, "/jcr:content/metadata/conditionpresets")), session.getNode(wcmInputFilePath + "/jcr:content/metadata"), "conditionpresets");
        }

        // getVersionNode returns the rendition content inside the version. Stripping the rendition
        // suffix yields the frozen node path, e.g. X/jcr:content/renditions/original/jcr:content
        // becomes X, whose parent is the Version used below.
        String sourceVersionNodePath = translationUtils
                .getVersionNode(sourceAssetPath, session, sourceVersion)
                .getPath()
                .replace("/jcr:content/renditions/original/jcr:content", StringUtils.EMPTY);
        Node frozenNodeJcrContent = session.getNode(sourceVersionNodePath + "/" + "jcr:content");
        // The title comes from the chosen version when it has one, and otherwise from the current
        // source; with neither, no title is written.
        if (frozenNodeJcrContent.hasProperty("fmditaTitle")) {
            wcmInputAssetNode.getNode("jcr:content").setProperty("fmditaTitle", frozenNodeJcrContent.getProperty("fmditaTitle").getString());
        } else if (session.nodeExists(sourceAssetPath + "/" + "jcr:content") &&
                session.getNode(sourceAssetPath + "/" + "jcr:content").hasProperty("fmditaTitle")) {
            wcmInputAssetNode.getNode("jcr:content").setProperty("fmditaTitle", session.getNode(sourceAssetPath + "/" + "jcr:content").getProperty("fmditaTitle").getString());
        }
        // Copies metadata from the frozen version node onto the input copy.
        translationUtils.copyFrozenNodeMetadataToBufferFile(session, wcmInputFilePath, sourceVersionNodePath);
        String srcIdentifier = sourceAssetPath;

        // guidesSrcIdentifier is the source path, or in UUID mode the source UUID as returned by
        // translationUtils.
        if (Environment.isUUID()) {
            srcIdentifier = translationUtils.getUuid(srcIdentifier, session);
        }
        wcmInputAssetNode.getNode("jcr:content").setProperty("guidesSrcIdentifier", srcIdentifier);
        wcmInputAssetNode.getNode("jcr:content").setProperty("guidesSrcVersion", sourceVersion);

        // Labels are read from the chosen version's history. They are stored on the input only
        // when propagateVersionLabel is set.
        final Version ver = (Version) session.getNode(sourceVersionNodePath).getParent();
        String[] versionLabels = ver.getContainingHistory().getVersionLabels(ver);
        try (final InputStream in = getVersionInputStream(session, sourceAssetPath, ver)) {
            if(syncTranslateJobDTO.getPropagateVersionLabel()) {
                if (log.isDebugEnabled()) {
                    log.debug("Coping version labels to buffer language copy for path : {}, version : {}, labels : {}", sourceAssetPath, ver.getName(), Arrays.toString(versionLabels));
                }
                session.getNode(wcmInputFilePath).getNode("jcr:content").setProperty("guidesSourceVersionLabels", versionLabels);
            }
            // DITA sources in XLIFF export are converted, the XLIFF stream is stored, and the
            // conversion's files are cleaned afterwards. Every other case stores the version
            // stream unchanged. The source stream is closed when the try block ends.
            if(syncTranslateJobDTO.getXliffExport() && FileUtils.isDitaAsset(sourceAssetPath)) {
                DitaToXliffDTO ditaToXliffDTO = translationXLIFFConversionService.convertDitaToXliff(session, sourceAssetPath, in, srcLangCode, destLangCode);
                session.getNode(PathUtils.appendPath(wcmInputFilePath, "/jcr:content/renditions/original/jcr:content")).setProperty("jcr:data", session.getValueFactory().createBinary(ditaToXliffDTO.getXliffInputStream()));
                ditaToXliffDTO.cleanFiles();
            } else {
                session.getNode(PathUtils.appendPath(wcmInputFilePath, "/jcr:content/renditions/original/jcr:content")).setProperty("jcr:data", session.getValueFactory().createBinary(in));
            }
        }
    }

    // Opens the content of a given source version. DITA in UUID mode is read through a
    // JcrResource, DITA without UUIDs goes through PostProcessVersion, and other files are read
    // from the frozen node by JcrInputStreamReader.
    InputStream getVersionInputStream(Session session, String sourceAssetPath, Version version) throws RepositoryException, ApplicationException {
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(sourceAssetPath))) {
            JcrResource res = getJcrResource(session, sourceAssetPath);
            // The UUID converter is attached to the resource's reader only when that reader is
            // present.
            if (Environment.isUUID()) {
                if (res.getDdc_reader() != null) {
                    res.getDdc_reader().setConverter(UuidConverter.getinstance(session));
                }
                return res.readVersionAsStream(version);
            } else {
                return PostProcessVersion.getVersion(session.getNode(sourceAssetPath), version);
            }
        } else {
            return new JcrInputStreamReader(version.getFrozenNode()).read();
        }
    }

    @VisibleForTesting
    JcrResource getJcrResource(Session session, String assetPath) {
        ResourceFactory rf = ResourceFactory.getInstance(session);
        return (JcrResource) ReferenceFactory.getInstance()
                .getReference(null, assetPath)
                .accept(rf);
    }

    // Ignores its arguments and returns IS_LANGUAGE_COPY_ALWAYS_LOCKED, so every existing
    // destination takes the buffer route in createSourceAssetForWCM.
    private boolean isLanguageCopyLocked(Session session, String targetLanguageCopyPath) throws RepositoryException {
        return IS_LANGUAGE_COPY_ALWAYS_LOCKED;
    }

    // Splits the save budget among destinations using integer division: 3 destinations give 200/3
    // = 66 source entries per chunk, or 198 copies. Zero destinations fall back to 200.
    private int getChunkSize(SyncJson syncJson) {
        int destPerSourceCount = syncJson.destinations.size();
        if (destPerSourceCount == 0) {
            return SAVE_BATCH_SIZE;
        }
        return SAVE_BATCH_SIZE / destPerSourceCount;
    }

    // Per-run values shared by every AssetDto of a run; built once in syncTranslateCopies and
    // never changed afterwards.
    static final class JobDto {
        private final SyncTranslateJobDTO syncTranslateJobDTO;
        private final String projectFolderPath;
        private final String tempTranslationFileFolder;
        private final String rootDitaMapPath;
        private final String srcLangCode;
        private final boolean isComponentBasedTranslation;

        public JobDto(SyncTranslateJobDTO syncTranslateJobDTO, String projectFolderPath, String tempTranslationFileFolder, String rootDitaMapPath, String srcLangCode, boolean isComponentBasedTranslation) {
            this.syncTranslateJobDTO = syncTranslateJobDTO;
            this.projectFolderPath = projectFolderPath;
            this.tempTranslationFileFolder = tempTranslationFileFolder;
            this.rootDitaMapPath = rootDitaMapPath;
            this.srcLangCode = srcLangCode;
            this.isComponentBasedTranslation = isComponentBasedTranslation;
        }

        public SyncTranslateJobDTO getSyncTranslateJobDTO() {
            return syncTranslateJobDTO;
        }

        public String getProjectFolderPath() {
            return projectFolderPath;
        }

        public String getTempTranslationFileFolder() {
            return tempTranslationFileFolder;
        }

        public String getRootDitaMapPath() {
            return rootDitaMapPath;
        }

        public String getSrcLangCode() {
            return srcLangCode;
        }

        public boolean isComponentBasedTranslation() {
            return isComponentBasedTranslation;
        }
    }

    // One source and destination pair being processed. wcmInputFilePath is its only mutable field:
    // null until createSourceAssetForWCM picks the destination or a temp buffer, then read by
    // updateWCMInputCopyWithSource.
    static final class AssetDto {
        private final JobDto jobDto;
        private final String sourceAssetPath;
        private final String sourceVersion;
        private final String destAssetPath;
        private String wcmInputFilePath;
        private final String destLangCode;

        public AssetDto(JobDto jobDto, String sourceAssetPath, String sourceVersion, String destAssetPath, String destLangCode) {
            this.jobDto = jobDto;
            this.sourceAssetPath = sourceAssetPath;
            this.sourceVersion = sourceVersion;
            this.destAssetPath = destAssetPath;
            this.destLangCode = destLangCode;
        }

        public JobDto getJobDTO() {
            return jobDto;
        }

        public String getSourceAssetPath() {
            return sourceAssetPath;
        }

        public String getSourceVersion() {
            return sourceVersion;
        }

        public String getDestAssetPath() {
            return destAssetPath;
        }

        public String getDestLangCode() {
            return destLangCode;
        }

        public String getWcmInputFilePath() {
            return wcmInputFilePath;
        }

        public void setWcmInputFilePath(String wcmInputFilePath) {
            this.wcmInputFilePath = wcmInputFilePath;
        }

    }

}
