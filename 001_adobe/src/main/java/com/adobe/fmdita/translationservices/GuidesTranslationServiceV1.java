/*
 * Carries out translation operations for V1 projects directly in the repository on the caller's
 * thread, except sync, which is queued on a one-thread executor as SyncTranslateJob instances.
 * Accept merges XML for each child page when component translation is on (the default), then
 * accepts and updates job timestamps. Reject walks the paths and jobs arrays in step, clears
 * in-progress flags, records a REJECT version per file, then saves once and cleans buffer files.
 * Auto-approve collects approved ASSET child pages from every bucket under child_pages and accepts
 * them while holding a lock on this instance. The executor exists only between activate and
 * deactivate.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.cq.projects.api.ProjectManager;
import com.adobe.fmdita.MergeXMLListener;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationlibrary.SyncTranslateJob;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = GuidesTranslationServiceV1.class)
public class GuidesTranslationServiceV1 implements TranslationService {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final String TRANSLATION_LOG_MESSAGE = "Translation project version is V1, executing the operation {} for project/job {} with thread ID : {}";
    /**
     * With one thread, sync jobs run strictly one at a time in submission order; a long sync
     * delays every later one.
     */
    private static final int DEFAULT_SYNC_TRANSLATE_THREADPOOL_SIZE = 1;
    private ExecutorService executorService;
    @Reference(target = "(component.factory=syncTranslateJobFactory)")
    private ComponentFactory factory;

    @Reference
    ConfigManagerUtil configManager;

    @Reference
    ResourceResolverFactory resolverFactory;
    @Reference
    protected TranslationUtils translationUtils;

    @Activate
    public void activate() {
        executorService = Executors.newFixedThreadPool(DEFAULT_SYNC_TRANSLATE_THREADPOOL_SIZE);
    }

    @Deactivate
    public void deactivate() {
        // shutdown lets queued jobs finish but refuses new ones; a later execute throws
        // RejectedExecutionException, which addTranslationSyncJob catches as a RuntimeException
        // and turns into false.
        executorService.shutdown();
    }

    @Override
    public boolean addTranslationSyncJob(ResourceResolver resolver, SyncTranslateJobDTO syncTranslateJobDTO) throws ApplicationException {
        log.info(TRANSLATION_LOG_MESSAGE, "addTranslationSyncJob",
                syncTranslateJobDTO.getSyncJsonWrapper().projectPath, Thread.currentThread().getId());
        ProjectManager pm = resolver.adaptTo(ProjectManager.class);
        try {
            Session session = resolver.adaptTo(Session.class);
            // Runs before any job instance is created, so a failing check leaves nothing queued.
            checkPreConditions(syncTranslateJobDTO, translationUtils.getConfigFromPath(syncTranslateJobDTO.getPayload(), session), resolverFactory);
            // A fresh instance per request keeps each job's DTO, project manager and resolver
            // separate.
            ComponentInstance componentInstance = factory.newInstance(null);
            SyncTranslateJob job = (SyncTranslateJob) componentInstance.getInstance();
            job.setSyncTranslateJobDTO(syncTranslateJobDTO);
            job.setPm(pm);
            // The clone gives the job its own resolver, which it closes when done, while the
            // caller's resolver stays open; clone can throw LoginException, handled below.
            job.setResolver(resolver.clone(null));
            // True means only that the job was queued; the outcome of the sync surfaces later
            // through the job's notification.
            executorService.execute(job);
            return true;
        } catch (RuntimeException | LoginException | RepositoryException ex) {
            log.error("Runtime exception while adding translation job to the executor", ex);
            return false;
        }
    }

    @Override
    public void handleAcceptTranslationRequest(ResourceResolver resolver, String translationJobPath, List<Pair<String, String>> childPagesData) throws RepositoryException {
        log.info(TRANSLATION_LOG_MESSAGE, "handleAcceptTranslationRequest",
                translationJobPath, Thread.currentThread().getId());
        Session session = resolver.adaptTo(Session.class);
        // A missing or unparsable setting falls back to true, so merging is on unless turned off
        // explicitly.
        boolean componentTranslation = PropertiesUtil.toBoolean(configManager.getConfig("component.translation"), true);
        if (componentTranslation) {
            for (Pair<String, String> childPageData : childPagesData) {
                // A child page path that does not exist makes getNode throw, which aborts the
                // method before anything is accepted.
                MergeXMLListener.mergeXmlInTranslationJobChildNode(session, session.getNode(translationJobPath), "APPROVED", session.getNode(childPageData.getKey()));
            }
        }
        // Accept and the timestamp update run whether or not merging was done.
        translationUtils.acceptTranslation(childPagesData, resolver, session);
        translationUtils.updateTranslationJobSetTimestamp(childPagesData, session);
    }

    @Override
    public void handleRejectTranslationRequest(ResourceResolver resolver, String[] paths, String[] jobs) throws RepositoryException, InvalidPropertiesFormatException {
        // The job path and project folder come from jobs[0] only, so an empty array throws, and
        // all entries are assumed to share that project; paths[i] pairs with jobs[i], so jobs must
        // be at least as long as paths.
        String translationJobPath = translationUtils.getJobPathFromChildPage(jobs[0]);
        log.info(TRANSLATION_LOG_MESSAGE, "handleRejectTranslationRequest",
                translationJobPath, Thread.currentThread().getId());
        Session session = resolver.adaptTo(Session.class);
        Node projectFolderNode = translationUtils.getProjectFolderNodeFromJob(jobs[0], session);
        List<Pair<String, String>> childPagesData = new ArrayList<>();
        // A set, so a job listed for several files gets its timestamp updated once.
        Set<String> translationJobSet = new HashSet<>();
        for (int i = 0; i < paths.length; i++) {
            String oldPath = "";
            String path = paths[i];
            String job = jobs[i];
            translationUtils.populateTranslationJobSet(translationJobSet, job);
            childPagesData.add(new Pair<>(job, path));
            // Lookups here are outside the per-item try, so a missing jcr:content or fmTarget
            // aborts the whole loop before the save.
            oldPath = translationUtils.getTargetPathForTranslation(session.getNode(path + "/" + "jcr:content").getProperty("fmTarget").getString(), path);
            if (Environment.isUUID())
                oldPath = getPathFromUUID(oldPath, session);
            // Set before the try, so the job keeps this sourcePath even if the steps below fail.
            session.getNode(job).setProperty("sourcePath", oldPath);
            // Failures from here on are logged per item and the loop continues with the next pair.
            try {
                if (session.getNode(oldPath).getNode("jcr:content").getNode("metadata").hasProperty("inProgress")) {
                    session.getNode(oldPath).getNode("jcr:content").getNode("metadata").getProperty("inProgress").remove();
                }
                String srcLang = session.getNode(path).getNode("jcr:content/metadata").getProperty("srcLang").getString();
                String destPath = oldPath;
                String destLang = translationUtils.getLanguage(destPath);
                Optional<String> srcPathOptional = translationUtils.getPathFromTranslationIdentifier(path, session, "guidesSrcIdentifier");
                // Without a stored source identifier, the source path is derived by swapping the
                // language folder: destPath /content/dam/fr/a.dita with destLang fr and srcLang en
                // gives /content/dam/en/a.dita.
                String srcPath = srcPathOptional.orElseGet(() -> destPath.replaceFirst("/" + destLang + "/", "/" + srcLang + "/"));
                String srcVersionName = session.getNode(path).getNode("jcr:content/metadata").getProperty("srcVersion").getString();
                translationUtils.setTranslatedVersion(session, srcPath, srcVersionName, destLang, null, TranslationStatus.REJECT, projectFolderNode.getPath());
            } catch (Exception e) {
                log.error("Error: while rejecting translation", e);
            }
        }
        // One save after the loop commits every item's changes together.
        session.save();
        translationUtils.cleanUpBufferFiles(session, childPagesData);
        translationUtils.updateTranslationJobSetTimestamp(translationJobSet, session);
    }

    @Override
    public void autoApproveTranslationProjectJob(ResourceResolver resolver, String translationJobPath) throws RepositoryException, ApplicationException {
        // Serializes auto-approve calls on this service instance, whatever job path they carry.
        synchronized (this) {
            log.info(TRANSLATION_LOG_MESSAGE, "autoApproveTranslationProjectJob",
                    translationJobPath, Thread.currentThread().getId());
            Session session = resolver.adaptTo(Session.class);
            boolean componentTranslation = PropertiesUtil.toBoolean(configManager.getConfig("component.translation"), true);
            // Passing true keeps this session's pending changes while pulling in changes saved
            // elsewhere, so the child page statuses read below are current.
            session.refresh(true);
            Node translationJobNode = session.getNode(translationJobPath);
            Node childPagesNode = translationJobNode.getNode("child_pages");
            List<Pair<String, String>> childPageData = new ArrayList<>();
            List<Node> allChildPagesBucketNodes = translationUtils.getAllBucketNodesContainingChildNodes(childPagesNode);
            buildChildPageData(session, translationJobNode, childPageData, allChildPagesBucketNodes, componentTranslation);
            log.debug("Going to accept translation for {} child pages for job {} with thread ID : {}", childPageData.size(),
                    translationJobNode.getPath(), Thread.currentThread().getId());
            translationUtils.acceptTranslation(childPageData, resolver, session);
        }
    }

    private void buildChildPageData(Session session, Node translationJobNode, List<Pair<String, String>> childPageData,
                                    List<Node> allChildPagesBucketNodes, boolean componentTranslation) throws RepositoryException, ApplicationException {
        // Each bucket is merged after its children are collected, even when none of them
        // qualified.
        for (Node bucketNode : allChildPagesBucketNodes) {
            NodeIterator childNodesInsideBucketIterator = bucketNode.getNodes();
            while (childNodesInsideBucketIterator.hasNext()) {
                Node childNode = childNodesInsideBucketIterator.nextNode();
                populateChildPageData(childNode, childPageData);
            }
            if (componentTranslation) {
                MergeXMLListener.mergeXML(session, bucketNode, translationJobNode, "APPROVED");
            }
        }
    }

    private void populateChildPageData(Node childNode, List<Pair<String, String>> childPageData) throws RepositoryException {
        // A child qualifies only when translation is required, it is an ASSET with a sourcePath,
        // its status is APPROVED (case-insensitive), and it is not already APPROVED_AND_ACCEPTED;
        // the pair stores child path then sourcePath, the same order the accept request uses.
        if (childNode.hasProperty("translationRequired")
                && childNode.getProperty("translationRequired").getBoolean()
                && childNode.hasProperty("translationFileType")
                && childNode.hasProperty("sourcePath")
                && childNode.getProperty("translationFileType").getString().equalsIgnoreCase("ASSET")
                && childNode.hasProperty("translationStatus")
                && childNode.getProperty("translationStatus").getString().equalsIgnoreCase("APPROVED")
                && (!childNode.hasProperty("fmtranslationStatus") || !childNode.getProperty("fmtranslationStatus").getString().equalsIgnoreCase("APPROVED_AND_ACCEPTED"))) {
            log.info(" Child Page added for auto approve {}", childNode.getPath());
            childPageData.add(new Pair<>(childNode.getPath(), childNode.getProperty("sourcePath").getString()));

        }
    }

    @Override
    public TranslationProjectVersion getVersion() {
        return TranslationProjectVersion.V1;
    }

    /**
     * Package-visible wrapper so the UUID lookup can be overridden in tests or subclasses.
     */
    String getPathFromUUID(String path, Session session) {
        return UuidUtils.getPathFromUUID(path, session);
    }
}
