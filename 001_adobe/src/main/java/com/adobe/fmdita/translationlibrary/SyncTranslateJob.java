/*
 * Runs one sync of translation copies in the background as a Runnable. Each instance comes from
 * the "syncTranslateJobFactory" component factory, so OSGi injects its utility services, while the
 * per-run data (sync DTO, project manager, resolver) is set through setters before the job is
 * handed to an executor. run() switches the resolver's session to workflow-process save mode and
 * then delegates the sync to translationUtils. On failure it sends a sync notification, and it
 * closes the resolver in every case. The DTO and resolver must be set before run(), since run
 * dereferences both without null checks.
 */
package com.adobe.fmdita.translationlibrary;

import com.adobe.cq.projects.api.ProjectManager;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationservices.TranslationNotificationService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being a factory component, each newInstance call yields a separate object, so the per-run fields
 * below are never shared between queued jobs.
 */
@Component(factory = "syncTranslateJobFactory")
public class SyncTranslateJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SyncTranslateJob.class);
    private SyncTranslateJobDTO syncTranslateJobDTO;
    private ProjectManager pm;
    private ResourceResolver resolver;

    @Reference
    private TranslationUtils translationUtils;

    @Reference
    private SessionUtils sessionUtils;

    @Reference
    private TranslationNotificationService translationNotificationService;

    public void run() {
        // Stays false unless the sync call returns normally, and the finally block uses it to
        // decide whether to notify.
        boolean pass = false;
        try {
            // Must come before the sync so that the sync's saves go through the session in this
            // mode.
            sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
            translationUtils.syncTranslateCopies(syncTranslateJobDTO, pm, resolver);
            pass = true;
        } catch (Exception ex) {
            // The exception is only logged, not rethrown, so the executor thread moves on to the
            // next queued job.
            log.error("Exception occurred during syncing translation copies in project : {}, exception : ", syncTranslateJobDTO.getSyncJsonWrapper().projectTitle, ex);
        } finally {
            // Only the failure path notifies here, always with false; a successful run sends
            // nothing from this method.
            if(!pass) {
                translationNotificationService.sendSyncNotification(pass, syncTranslateJobDTO.getSyncJsonWrapper().projectPath,
                        syncTranslateJobDTO.getSyncJsonWrapper().projectTitle, resolver.getUserID());
            }
            // The job closes the resolver it was given, so callers must pass one they no longer
            // use, as V1 does by passing a clone.
            if (resolver.isLive()) {
                resolver.close();
            }
        }
    }

    public void setPm(ProjectManager pm) {
        this.pm = pm;
    }

    public void setSyncTranslateJobDTO(SyncTranslateJobDTO syncTranslateJobDTO) {
        this.syncTranslateJobDTO = syncTranslateJobDTO;
    }

    public void setResolver(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    protected void bindTranslationUtils(TranslationUtils translationUtils) {
        this.translationUtils = translationUtils;
    }

    protected void unbindTranslationUtils(TranslationUtils translationUtils) {
        // Clears the reference only when the departing service is the one held, so a replacement
        // bound before the old one unbinds is kept.
        if (this.translationUtils == translationUtils) {
            this.translationUtils = null;
        }
    }

    protected void bindSessionUtils(SessionUtils sessionUtils) {
        this.sessionUtils = sessionUtils;
    }

    protected void unbindSessionUtils(SessionUtils sessionUtils) {
        if(this.sessionUtils == sessionUtils) {
            this.sessionUtils = null;
        }
    }

    protected void bindTranslationNotificationService(TranslationNotificationService translationNotificationService){
        this.translationNotificationService = translationNotificationService;
    }

    protected void unbindTranslationNotificationService(TranslationNotificationService translationNotificationService){
        if(this.translationNotificationService == translationNotificationService)
            this.translationNotificationService = null;
    }
}
