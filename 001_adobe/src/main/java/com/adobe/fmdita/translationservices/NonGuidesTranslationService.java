/*
 * Stands in for projects that are not Guides projects: every operation only logs that it is
 * skipped and changes nothing in the repository. Sync returns false so callers see that no job was
 * queued, and getVersion reports NON_GUIDE.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;

import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = NonGuidesTranslationService.class)
public class NonGuidesTranslationService implements TranslationService {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final String NON_GUIDES_LOG_MESSAGE = "Translation project is not Guides project, skipping the operation {} for project/job {} with thread ID : {}";

    @Override
    public boolean addTranslationSyncJob(ResourceResolver resolver, SyncTranslateJobDTO syncTranslateJobDTO) {
        log.info(NON_GUIDES_LOG_MESSAGE, "addTranslationSyncJob", syncTranslateJobDTO.getSyncJsonWrapper().projectPath, Thread.currentThread().getId());
        // Always false, since nothing is queued for a non-Guides project.
        return false;
    }

    @Override
    public void handleAcceptTranslationRequest(ResourceResolver resolver, String translationJobPath, List<Pair<String, String>> childPagesData) {
        log.info(NON_GUIDES_LOG_MESSAGE, "handleAcceptTranslationRequest", translationJobPath, Thread.currentThread().getId());
    }

    @Override
    public void handleRejectTranslationRequest(ResourceResolver resolver, String[] paths, String[] jobs) {
        // Logs jobs[0] as the job, so an empty jobs array throws even though nothing else is done.
        log.info(NON_GUIDES_LOG_MESSAGE, "handleRejectTranslationRequest", jobs[0], Thread.currentThread().getId());
    }

    @Override
    public void autoApproveTranslationProjectJob(ResourceResolver resolver, String translationJobPath) {
        log.info(NON_GUIDES_LOG_MESSAGE, "autoApproveTranslationProjectJob", translationJobPath, Thread.currentThread().getId());
    }

    @Override
    public TranslationProjectVersion getVersion() {
        return TranslationProjectVersion.NON_GUIDE;
    }
}
