/*
 * Polls until a baseline creation job is no longer pending, then logs how long the wait took. A
 * caller supplies a job id and resolver factory, either through a constructor or through the
 * no-arg constructor plus setDataForCreateJobProgressThread, and hands the instance to a thread.
 * run sleeps, asks isJobPending, and repeats. isJobPending opens a service-user resolver for each
 * check and passes it to isJobStatePending, which reads the status from the job manager or from a
 * repository query.
 */
package com.adobe.dxml.async.dynamic;

import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryManager;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineCreateJobProgress implements Runnable {
    private final Logger log = LoggerFactory.getLogger(BaselineDynamicJobExecutor.class);
    /**
     * The pause in milliseconds before the first check and between checks, so the status is read
     * about once a second.
     */
    private final long DEFAULT_WORKER_SLEEP = 1000;
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;
    private ClosableResourceFactory closableResourceFactory;
    private String jobId;
    /**
     * When true, isJobStatePending asks the job manager first and runs the repository query only
     * if that gives no status.
     */
    private boolean useJobManager;

    public BaselineCreateJobProgress() {
    }

    public BaselineCreateJobProgress(String jobId, ClosableResourceFactory closableResourceFactory,
            BaselineAsyncJobStatusService baselineAsyncJobStatusService, boolean useJobManager) {
        this.jobId = jobId;
        this.closableResourceFactory = closableResourceFactory;
        this.baselineAsyncJobStatusService = baselineAsyncJobStatusService;
        this.useJobManager = useJobManager;
    }

    public BaselineCreateJobProgress(String jobId, boolean useJobManager,
            ClosableResourceFactory closableResourceFactory) {
        this.jobId = jobId;
        this.useJobManager = useJobManager;
        this.closableResourceFactory = closableResourceFactory;
        this.baselineAsyncJobStatusService = getNewBaselineAsyncJobStatusServiceInstance();

    }

    /**
     * Must be called before run when the no-arg constructor was used, because run and isJobPending
     * dereference closableResourceFactory and the status service.
     */
    public void setDataForCreateJobProgressThread(String jobId, boolean useJobManager,
            ClosableResourceFactory closableResourceFactory) {
        this.jobId = jobId;
        this.useJobManager = useJobManager;
        this.closableResourceFactory = closableResourceFactory;
        this.baselineAsyncJobStatusService = getNewBaselineAsyncJobStatusServiceInstance();
    }

    /**
     * Public and non-final, so a subclass can supply a different service; each call returns a new
     * instance.
     */
    public BaselineAsyncJobStatusService getNewBaselineAsyncJobStatusServiceInstance() {
        return new BaselineAsyncJobStatusService();
    }

    /**
     * An interrupt is logged and swallowed, so the calling loop carries on as if the sleep had
     * finished.
     */
    public void threadSleep(long miliseconds) {
        try {
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
            log.info("error in sleeping thread with  {} ", jobId, e);
        }
    }

    @Override
    public void run() {
        long startMillis = System.currentTimeMillis();
        log.debug("Initial sleep to wait");
        threadSleep(DEFAULT_WORKER_SLEEP);

        // The loop ends only when isJobPending returns false, and that includes a check that
        // failed with an exception.
        while (true) {
            log.info("Checking the status of jobid {} ", jobId);
            boolean isJobPending = isJobPending(jobId);
            if (isJobPending) {
                log.info("jobid {} is still running", jobId);
                threadSleep(DEFAULT_WORKER_SLEEP);
            } else {
                break;
            }

        }
        log.info("jobid {} is complete", jobId);
        long endTime = System.currentTimeMillis();
        long delta = endTime - startMillis;

        log.debug("total time to process the create job {} took {} ms", jobId, delta);
    }

    /**
     * Opens a fresh service-user resolver for every check and closes it through
     * try-with-resources. Any exception, including one from the status lookup, is logged and
     * reported as not pending, which stops the polling in run.
     */
    public boolean isJobPending(String jobId) {
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            return isJobStatePending(jobId, resolver);
        } catch (Exception e) {
            log.warn("Error: in checking is job is assuming  it as failed", e);
        }
        return false;
    }

    public boolean isJobStatePending(String jobId, ResourceResolver resolver) throws RepositoryException {

        // The repository lookup takes a list of ids, so the single id is wrapped in a one-element
        // list.
        List<String> jobids = new ArrayList<>(Arrays.asList(jobId));
        Session session = resolver.adaptTo(Session.class);

        QueryManager queryManager = session.getWorkspace().getQueryManager();

        log.debug("fetching the status of jobid {} ", jobId);
        BaselineAsyncJobResultDto jobStatus = null;
        if (useJobManager) {
            jobStatus = baselineAsyncJobStatusService.getJobStatusFromJobManager(jobId, session);
        }
        // Covers both cases: useJobManager is false, or the job manager returned no status.
        if (jobStatus == null) {
            List<BaselineAsyncJobResultDto> listOfJobStatus = baselineAsyncJobStatusService.getBaselineJobStatus(jobids,
                    session, queryManager);

            // Zero matches or several matches leave jobStatus null.
            if (listOfJobStatus.size() == 1) {
                log.debug("recevied  the status of jobid {} ", jobId);
                jobStatus = listOfJobStatus.get(0);
            }
        }
        if (jobStatus != null) {
            log.debug("recevied  the status of jobid {} ", jobId);
            // A status whose id differs from the requested one falls through to return false.
            if (jobStatus.getJobId().equals(jobId)) {
                log.debug("current status for jobid {} is {}", jobId, jobStatus.getJobStatus());
                if (jobStatus.getStatus() == BaselineNotificationUtils.Status.PENDING) {
                    log.debug("job is currently running {} ", jobId);
                    return true;
                }
            }

        }
        // When no status is found at all, the job counts as still pending so that run keeps
        // polling. For example, if the query returns zero rows just after the job is submitted,
        // run sleeps another second and checks again.
        if (jobStatus == null) {
            return true;
        }

        return false;

    }

    public boolean isUseJobManager() {
        return useJobManager;
    }

    public void setUseJobManager(boolean useJobManager) {
        this.useJobManager = useJobManager;
    }
}
