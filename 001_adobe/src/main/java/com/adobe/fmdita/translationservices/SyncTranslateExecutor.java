/*
 * Queues synchronous translation jobs and runs them on a one-thread executor created at activation
 * and shut down at deactivation. addTranslationSyncJob first checks that the payload has a
 * translation cloud configuration and at least one selected topic. It then creates a
 * SyncTranslateJob instance from the bound component factory and gives it the DTO, the project
 * manager and a cloned resolver. The job runs on the worker thread after this method returns.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.cq.projects.api.ProjectManager;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.translationentities.Config;
import com.adobe.fmdita.translationentities.SyncJsonWrapper;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationlibrary.SyncTranslateJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SyncTranslateExecutor.class)
public class SyncTranslateExecutor {

    private static final Logger logger = LoggerFactory.getLogger(SyncTranslateExecutor.class);

    /**
     * A single worker means queued jobs run one at a time in submission order. Later jobs wait in
     * the fixed pool's unbounded queue.
     */
    private final int DEFAULT_SYNC_TRANSLATE_THREADPOOL_SIZE = 1;

    private ExecutorService executorService;

    /**
     * The target filter binds only the factory registered with
     * component.factory=syncTranslateJobFactory.
     */
    @Reference(target = "(component.factory=syncTranslateJobFactory)")
    private ComponentFactory factory;

    @Reference
    private TranslationUtils translationUtils;

    @Activate
    public void activate(){
        this.executorService = Executors.newFixedThreadPool(DEFAULT_SYNC_TRANSLATE_THREADPOOL_SIZE);
    }

    @Deactivate
    public void deactivate(){
        // shutdown lets running and queued jobs finish but rejects new ones. A later execute
        // throws RejectedExecutionException, which addTranslationSyncJob turns into false.
        this.executorService.shutdown();
    }

    /**
     * Returns true once the job is queued, not when it has finished. It returns false on runtime,
     * login or repository errors, while an ApplicationException from the precondition checks
     * reaches the caller.
     */
    public Boolean addTranslationSyncJob(ProjectManager pm, ResourceResolver resolver, SyncTranslateJobDTO syncTranslateJobDTO) throws ApplicationException {

        try {
            this.checkPreConditions(syncTranslateJobDTO.getSyncJsonWrapper(),resolver,syncTranslateJobDTO.getPayload());
            // Create an instance of the component.
            ComponentInstance componentInstance = this.factory.newInstance(null);
            SyncTranslateJob job = (SyncTranslateJob) componentInstance.getInstance();
            job.setSyncTranslateJobDTO(syncTranslateJobDTO);
            job.setPm(pm);
            // clone(null) gives the job its own resolver with the caller's credentials instead of
            // sharing the caller's instance. A failed clone throws LoginException, which is caught
            // below.
            job.setResolver(resolver.clone(null));
            this.executorService.execute(job);
        } catch (RuntimeException | LoginException | RepositoryException ex) {
            logger.error("Runtime exception while adding translation job to the executor : {}", ex.getMessage());
            return false;
        }

        return true;
    }


    /**
     * The configuration is checked before the topics, so a missing configuration is reported even
     * when no topic is selected. A null syncJsons list throws NullPointerException, which the
     * caller's catch reports as false.
     */
    private void checkPreConditions(SyncJsonWrapper syncJsonWrapper, ResourceResolver resolver, String payload) throws ApplicationException, RepositoryException {

        Session session = resolver.adaptTo(Session.class);
        Config config = this.translationUtils.getConfigFromPath(payload,session);
        if (null == config) {
            throw new ApplicationException("No translation cloud configuration has been set for the ditamap");
        }
        if (syncJsonWrapper.syncJsons.isEmpty()) {
            throw new ApplicationException("No topic selected");
        }
    }

    protected void bindFactory(ComponentFactory componentFactory) {
        this.factory = componentFactory;
    }

    protected void unbindFactory(ComponentFactory componentFactory) {
        if(this.factory == componentFactory) {
            this.factory = null;
        }
    }

    protected void bindTranslationUtils(TranslationUtils utils) {
        this.translationUtils = utils;
    }

    protected void unbindTranslationUtils(TranslationUtils utils) {
        if (translationUtils == utils) {
            translationUtils = null;
        }
    }

}
