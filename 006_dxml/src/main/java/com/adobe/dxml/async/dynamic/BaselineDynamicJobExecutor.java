/*
 * Consumes Sling jobs on one topic and creates a baseline from the options stored on each job.
 * process builds the options, opens a resolver for the requesting user and calls the create
 * service. It then passes a BaselineCreateJobProgress poller for the returned job id to the shared
 * executor, clears the baseline's processing mark and reports success. The poller runs on its own
 * thread and process does not wait for it, so the Sling job ends once the create request is
 * submitted.
 */
package com.adobe.dxml.async.dynamic;

import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineCreateService;
import com.adobe.dxml.service.BaselineDynamicService;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.guides.core.exception.GuidesException;

import java.util.concurrent.ExecutorService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registering for this topic makes Sling hand jobs with that topic to process.
 */
@Component(
        service = JobExecutor.class,
        property = {
                "job.topics=com/adobe/dxml/dynamicbaselineprocess"
        }
)
public class BaselineDynamicJobExecutor implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(BaselineDynamicJobExecutor.class);

    @Reference
    private ClosableResourceFactory closableResourceFactory;
    @Reference
    private BaselineCreateService baselineCreateService;
    @Reference
    ExecutorService executorService;

    @Reference
    BaselineDynamicService baselineDynamicService;
    @Reference
    BaselineUtils baselineUtils;

    @Reference
    BaselineObjectService baselineObjectService;


    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // Starts progress reporting on the job context; the later increments of 2, 3 and 4 add up
        // to 9.
        context.initProgress(0, -1);
        context.log("Job initialized");
        log.debug("Job initialized");


        JobExecutionResult result = null;

        BaselineAsyncJobOptions jobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForCreateTask(job));
        // The resolver is opened under the service user on behalf of jobOptions.getUser(). It is
        // closed when process leaves the try block, after the create call and the unmark have used
        // its session.
        try (ClosableUserResolver loggedInResolver = closableResourceFactory.getUserResolver("fmdita-serviceuser", jobOptions.getUser())) {

            // An empty Optional throws GuidesException here, and the catch block fails the job
            // with that exception's message.
            ResourceResolver resolver = loggedInResolver.getUserResolver().orElseThrow(() -> new GuidesException("Error in getting user resolver"));
            Session session = resolver.adaptTo(Session.class);
            context.incrementProgressCount(2);
            context.log("2 steps completed. Getting baseline Job Options");
            log.debug("2 steps completed. Getting baseline Job Options");
            context.incrementProgressCount(3);
            context.log("sending create baseline job");
            log.debug("sending create baseline job");
            BaselineAsyncJobResultDto createJobMessage = baselineCreateService.createBaselineJob(
                    jobOptions.getSourcePath(),
                    jobOptions.getSelectorString(),
                    jobOptions.getBaselineTitle(),
                    jobOptions.getBaselineName(),
                    jobOptions.isBaselineEdit(),
                    jobOptions.usePickAutoForIndirectRef(),
                    true,
                    jobOptions.usePickLabelForIndirectRef(),
                    session,
                    jobOptions.getUser()
            );
            context.incrementProgressCount(4);
            context.log("waiting for the job to complete");
            log.debug("waiting for the job to complete");

            // Passing false makes the poller read status only through the repository query, never
            // from the job manager. The poller opens its own resolver, because this one closes
            // when process returns.
            executorService.execute(getCreateJobProgress(createJobMessage.getJobId(), false));
            log.debug(" unmark the baseline as processing {} {}  ", jobOptions.getSourcePath(),
                    jobOptions.getBaselineName());
            // This runs right after the poller is submitted, not after the created job completes.
            baselineDynamicService.unMarkBaselineForProcessing(jobOptions.getSourcePath(),
                    jobOptions.getBaselineName(), session);
            result = context.result().message("Successfully waited for baseline").succeeded();
            context.log("Job finished.");

        } catch (RepositoryException e) {
            context.log("baseline creation failed");
            log.warn("Error: Baseline Creation Failed", e);

            // Both catch branches log the stack trace and fail the Sling job with the exception's
            // message.
            result = context.result().message(e.getMessage()).failed();
        } catch (Exception e) {
            context.log("baseline creation failed");
            log.warn("Error: Baseline Creation Failed", e);
            result = context.result().message(e.getMessage()).failed();

        }

        return result;
    }

    // Each call returns a new poller that builds its own status service and uses this component's
    // resolver factory.
    public BaselineCreateJobProgress getCreateJobProgress(String jobId, boolean usejobManager) {
        return new BaselineCreateJobProgress(jobId, usejobManager, closableResourceFactory);
    }

}
