/*
 * Handles Sling jobs that reject translations: it reads the child page paths, translation job path
 * and triggering user from the job, opens a service-user session, and resolves the project folder
 * and its translation service. For version 2 projects, each child page that passes
 * isChildNodeValidForProcessing is rejected through GuidesTranslationServiceV2, and then project
 * cleanup is started. A success notification follows the try block. On an exception, a failure
 * notification is sent only on the last retry and FAILED is returned. Projects that are not
 * version 2 are cancelled without any notification.
 */
package com.adobe.fmdita.translationv2;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.adobe.fmdita.translationservices.GuidesTranslationServiceV2;
import com.adobe.fmdita.translationservices.TranslationNotificationService;
import com.adobe.fmdita.translationservices.TranslationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = JobConsumer.class, property = "job.topics=com/adobe/guides/translation/reject")
public class TranslationRejectJob implements JobConsumer {
    private static final Logger log = LoggerFactory.getLogger(TranslationRejectJob.class);

    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private TranslationUtils translationUtils;
    @Reference
    private JobManager slingJobManager;
    @Reference
    private TranslationServiceFactory translationServiceFactory;
    @Reference
    private TranslationNotificationService translationNotificationService;

    @Override
    @SneakyThrows
    public JobResult process(Job job) {
        List<String> childPagePathList = job.getProperty("childPagePaths", List.class);
        String translationJobPath = job.getProperty("translationJobPath", String.class);
        String triggeredByUser = job.getProperty("triggeredByUser", String.class);
        try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory,
                "fmdita-serviceuser")) {
            ResourceResolver loggedInResolver = closableResolver.getResolver();
            Session session = loggedInResolver.adaptTo(Session.class);
            Node projectFolderNode = translationUtils.getProjectFolderNodeFromJob(translationJobPath, session);
            TranslationService translationService = translationServiceFactory
                    .getTranslationServiceFromProjectFolderNode(projectFolderNode);
            if (projectFolderNode != null && translationService.getVersion().equals(TranslationProjectVersion.V2)) {
                // Computed once for the project and passed unchanged to every rejectTranslation
                // call.
                boolean isScopingProject = translationUtils.checkIfScopingProject(projectFolderNode);

                // The service registered for V2 is cast directly; if it is another type, the
                // ClassCastException reaches the catch below and the job returns FAILED.
                GuidesTranslationServiceV2 guidesTranslationServiceV2 = (GuidesTranslationServiceV2) translationServiceFactory
                        .getTranslationServiceForProjectVersion(TranslationProjectVersion.V2);
                for (String childPagePath : childPagePathList) {
                    // Paths that no longer exist in the repository are skipped silently rather
                    // than failing the job.
                    if (session.nodeExists(childPagePath)) {
                        Node childNode = session.getNode(childPagePath);
                        if (isChildNodeValidForProcessing(childNode)) {
                            guidesTranslationServiceV2.rejectTranslation(session, childPagePath, translationJobPath,
                                    isScopingProject);
                        }
                    }
                }
                // Clean up the translation project after reject
                translationService.translationProjectCleanup(loggedInResolver, translationJobPath, slingJobManager);

            } else {
                // Reached both when the project folder is null and when the project is not version
                // 2; CANCEL tells Sling not to retry.
                log.info("Translation project is not version 2, skipping the job");
                return JobResult.CANCEL;
            }
        } catch (Exception e) {
            log.error("Error while processing the translation reject job", e);
            // FAILED lets Sling retry the job, so the failure notification waits for the final
            // attempt and the user gets one message instead of one per retry.
            if (translationUtils.isLastRetryForJob(job)) {
                // The count is the size of the requested list, not the number of pages actually
                // rejected.
                translationNotificationService.sendRejectNotification(false, translationJobPath, triggeredByUser,
                        childPagePathList.size());
            }
            return JobResult.FAILED;
        }
        log.info("Translation reject job completed successfully");
        // Sent after the resolver has been closed, so this call does not use the job's session.
        translationNotificationService.sendRejectNotification(true, translationJobPath, triggeredByUser,
                childPagePathList.size());
        return JobResult.OK;
    }

    /**
     * Returns true only when translationFileType is ASSET, sourcePath exists, translationStatus is
     * REJECTED and guidesTranslationStatus is not COMPLETED, with case ignored in each comparison.
     * For example, ASSET with REJECTED and no guidesTranslationStatus gives true, while the same
     * node with guidesTranslationStatus "completed" gives false.
     */
    private boolean isChildNodeValidForProcessing(Node childNode) throws RepositoryException {
        if (!childNode.hasProperty("translationFileType")
                || !childNode.hasProperty("sourcePath")) {
            return false;
        }
        String translationFileType = childNode.getProperty("translationFileType")
                .getString();
        if (!translationFileType.equalsIgnoreCase("ASSET")) {
            return false;
        }
        if (!childNode.hasProperty("translationStatus")) {
            return false;
        }
        String translationStatus = childNode.getProperty("translationStatus").getString();
        if (!translationStatus.equalsIgnoreCase("REJECTED")) {
            return false;
        }
        // A missing guidesTranslationStatus does not block processing; only a COMPLETED value
        // does.
        if (childNode.hasProperty("guidesTranslationStatus")) {
            String existingStatus = childNode.getProperty("guidesTranslationStatus")
                    .getString();
            if (existingStatus.equalsIgnoreCase("COMPLETED")) {
                return false;
            }
        }
        return true;
    }
}
