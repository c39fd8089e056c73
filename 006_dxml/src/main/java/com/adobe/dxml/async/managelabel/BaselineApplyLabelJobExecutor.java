/*
 * Runs Sling jobs on the baselinemanagelabels topic that apply labels to, or remove labels from, a
 * baseline. process opens a service-user resolver and reads the job's "statusPath" value to pick
 * the apply or remove task. It builds BaselineAsyncJobOptions from the job and calls the matching
 * label service. It records the outcome through setBaslineStatus, saves the JCR session and maps
 * the outcome to a succeeded or failed job result. After that resolver closes, sendNotification
 * opens a second one to report the final status.
 */
package com.adobe.dxml.async.managelabel;

import com.adobe.dxml.Dao.BaselineApplyLabelResultDao;
import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.async.base.BaselineJobNotifier;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.service.BaselineApplyLabelService;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.service.BaselineRemoveLabelsService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;

import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.json.JSONException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class executes the job for applying or removing labels in a baseline
 *
 */
@Component(service = JobExecutor.class, property = "job.topics=com/adobe/dxml/baselinemanagelabels")
public class BaselineApplyLabelJobExecutor implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(BaselineApplyLabelJobExecutor.class);

    @Reference
    BaselineApplyLabelService baselineApplyLabelService;

    @Reference
    BaselineRemoveLabelsService baselineRemoveLabelsService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private BaselineJobNotifier baselineJobNotifier;

    @Reference
    private BaselineUtils baselineUtils;

    /**
     * Created in activate, so it stays null until OSGi activates the component.
     */
    private transient Gson gson;

    @Reference
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    /**
     * OSGi calls this on activation, which happens before the component is given any job to
     * process.
     */
    @Activate
    public void activate() {
        gson = new Gson();
    }

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext jobContext) {
        // Progress starts at zero steps, and -1 means no estimated finish time is known; the
        // increments below raise the count to 2, then 7, then 13.
        int numtaskStatus = 0;
        jobContext.initProgress(numtaskStatus, -1L);
        jobContext.log("Job initialized");
        log.debug("Job initialized");
        JobExecutionResult result = null;
        // Starts as PENDING, but every path that reaches sendNotification sets it to SUCCESS or
        // FAILURE first.
        BaselineNotificationUtils.Status jobResult1 = BaselineNotificationUtils.Status.PENDING;
        // try-with-resources closes the resolver when the block ends, even on an exception; a
        // LoginException from getResolver falls into the catch below as a failed job.
        try (ClosableResolver closeableResolver = closableResourceFactory
                .getResolver("fmdita-serviceuser");) {
            jobContext.incrementProgressCount(2);
            jobContext.log("2 steps completed. Getting baseline Job Options");
            log.debug("2 steps completed. Getting baseline Job Options");
            ResourceResolver resourceResolver = closeableResolver.getResolver();
            // If this adapt returns null, session.save below throws, and the catch turns that into
            // a failed result.
            Session session = resourceResolver.adaptTo(Session.class);

            jobContext.incrementProgressCount(5);
            jobContext.log("checking if the job is apply label");
            log.debug("checking if the job is apply label");
            String jobName = "";

            // Stays null when the job is neither an apply nor a remove job; the job then reports "
            // Failed" with an empty job name.
            BaselineAsyncJobResultDto baselineApplyLabelResult = null;
            if (isJobApplyLabel(job)) {
                // The job result is preset to FAILURE, so it stays FAILURE unless setBaslineStatus
                // overwrites it with the real outcome.
                BaselineAsyncJobOptions baselineJobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForApplyLabelTask(job));
                baselineJobOptions.setJobResult(BaselineNotificationUtils.Status.FAILURE);
                jobName = "Baseline Apply Label";
                jobContext.log("job is for apply label");
                log.debug("job is for apply label");
                baselineApplyLabelResult = applyLabelInBaseline(baselineJobOptions, session, jobContext,
                        resourceResolver);
            } else if (isJobRemoveLabel(job)) {
                BaselineAsyncJobOptions baselineJobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForRemoveLabelTask(job));
                baselineJobOptions.setJobResult(BaselineNotificationUtils.Status.FAILURE);
                jobName = "Baseline Remove Label";
                jobContext.log("job is for remove label");
                log.debug("job is for remove label");
                baselineApplyLabelResult = removeLabelInBaseline(baselineJobOptions, session, jobContext,
                        resourceResolver);

            }

            // One save persists both the label changes made by the service and the job details
            // written in setBaslineStatus; it runs even when no branch matched.
            session.save();
            jobContext.incrementProgressCount(6);
            jobContext.log("sending notification for baseline apply label success");
            log.debug("sending notification for baseline apply label success");
            // Success requires the SUCCESS status that setBaslineStatus sets only when the service
            // result reports isSuccess.
            if (baselineApplyLabelResult != null
                    && baselineApplyLabelResult.getStatus().equals(BaselineNotificationUtils.Status.SUCCESS)) {
                result = jobContext.result().message(jobName + " Success").succeeded();
                jobResult1 = BaselineNotificationUtils.Status.SUCCESS;
            } else {
                result = jobContext.result().message(jobName + " Failed").failed();
                jobResult1 = BaselineNotificationUtils.Status.FAILURE;
            }
            jobContext.log("Job finished.");
            log.debug("Job finished.");
        } catch (Exception e) {
            jobContext.log("baseline manage label failed");
            log.error("Error: Baseline manage label Failed", e);
            result = jobContext.result().message(e.getMessage()).failed();
            jobResult1 = BaselineNotificationUtils.Status.FAILURE;
        }
        // Runs outside the try block, so a notification is sent for both success and failure; it
        // needs its own resolver because the first one is already closed here.
        sendNotification(job, jobContext, jobResult1);
        return result;
    }

    /**
     * Both branches make the same notifier call, and a job of neither type sends nothing. Only
     * LoginException is caught, so any other exception from the notifier propagates out of
     * process.
     */
    public void sendNotification(Job job, JobExecutionContext jobContext, BaselineNotificationUtils.Status jobResult) {
        try (ClosableResolver closeableResolver = closableResourceFactory
                .getResolver("fmdita-serviceuser");) {
            ResourceResolver resourceResolver = closeableResolver.getResolver();
            if (isJobApplyLabel(job)) {
                baselineJobNotifier.baselineSendNotificationTask(resourceResolver, job, jobResult);
            } else if (isJobRemoveLabel(job)) {
                baselineJobNotifier.baselineSendNotificationTask(resourceResolver, job, jobResult);
            }
        } catch (LoginException e) {
            jobContext.log("sendiing notification failed");
            log.warn("Error: sendiing notification failed", e);
        }

    }

    // verify if the job is for apply label
    public boolean isJobApplyLabel(Job job) {
        // Only an exact match on the "statusPath" string counts; the two checks use different
        // strings, so no job matches both.
        String jobCategory = JobUtils.getStringValueFromJob(job, "statusPath");
        return jobCategory.equals("baseline-apply-label-async-job");
    }

    // verify if the job is for remove label
    public boolean isJobRemoveLabel(Job job) {
        String jobCategory = JobUtils.getStringValueFromJob(job, "statusPath");
        return jobCategory.equals("baseline-remove-label-async-job");
    }

    // apply label in baseline
    public BaselineAsyncJobResultDto applyLabelInBaseline(BaselineAsyncJobOptions baselineAsyncJobOptions, Session session,
            JobExecutionContext jobContext, ResourceResolver resourceResolver) throws JSONException, DxmlInvalidResourceException {
        // Elapsed time comes from nanoTime, and the log divides it by 1,000,000 to get
        // milliseconds; for example, 2,500,000,000 ns logs as 2500.
        long start = System.nanoTime();
        String labelsJson = baselineAsyncJobOptions.getLabelJson();
        Boolean versionData = baselineAsyncJobOptions.getLabelVersionData();
        // getUseTopicListForApplyLabel() is unboxed with booleanValue(), so a null option throws
        // here, and the job fails in the catch in process.
        BaselineApplyLabelResultDao baselineApplyLabelResultDao = this.baselineApplyLabelService.applyLabelInBaseline(
                labelsJson, versionData, baselineAsyncJobOptions.getSourcePath(),
                baselineAsyncJobOptions.getBaselineName(), baselineAsyncJobOptions.getLabel(),
                baselineAsyncJobOptions.getUseTopicListForApplyLabel().booleanValue(), baselineAsyncJobOptions.getUseOnlyDirectRefs(),
                session, resourceResolver);
        // The result is stamped with the baseline name and source path from the options before its
        // status is recorded.
        baselineApplyLabelResultDao.setBaselineName(baselineAsyncJobOptions.getBaselineName());
        baselineApplyLabelResultDao.setSourcePath(baselineAsyncJobOptions.getSourcePath());
        BaselineAsyncJobResultDto baselineApplyLabelResult = setBaslineStatus(baselineAsyncJobOptions, baselineApplyLabelResultDao,
                session, jobContext);
        long end = System.nanoTime();
        log.debug("time take to apply label in baseline {} {} {}",
                baselineAsyncJobOptions.getSourcePath(), baselineAsyncJobOptions.getBaselineName(), (end - start) / 1000000L);
        return baselineApplyLabelResult;
    }

    /**
     * removes the label from baseline
     */
    public BaselineAsyncJobResultDto removeLabelInBaseline(BaselineAsyncJobOptions baselineAsyncJobOptions, Session session,
            JobExecutionContext jobContext, ResourceResolver resourceResolver) throws JSONException {
        long start = System.nanoTime();
        // Unlike apply, removal takes no labels JSON, no version data and no resolver; it works
        // only through the session.
        BaselineApplyLabelResultDao baselineRemoveLabelResultDao = this.baselineRemoveLabelsService.removeLabelsInBaseline(
                baselineAsyncJobOptions.getSourcePath(), baselineAsyncJobOptions.getBaselineName(),
                baselineAsyncJobOptions.getLabel(), baselineAsyncJobOptions.getUseOnlyDirectRefs(), session);
        baselineRemoveLabelResultDao.setBaselineName(baselineAsyncJobOptions.getBaselineName());
        baselineRemoveLabelResultDao.setSourcePath(baselineAsyncJobOptions.getSourcePath());
        BaselineAsyncJobResultDto baselineApplyLabelResult = setBaslineStatus(baselineAsyncJobOptions, baselineRemoveLabelResultDao,
                session, jobContext);
        long end = System.nanoTime();
        log.debug("time take to remove label from baseline {} {} {}",
                baselineAsyncJobOptions.getSourcePath(), baselineAsyncJobOptions.getBaselineName(), (end - start) / 1000000L);
        return baselineApplyLabelResult;
    }

    // set the status of label for baseline
    public BaselineAsyncJobResultDto setBaslineStatus(BaselineAsyncJobOptions baselineAsyncJobOptions,
            BaselineApplyLabelResultDao baselineApplyLabelResult, Session session, JobExecutionContext jobContext) {
        // set the notification
        String notificationMsg;

        // PENDING is always replaced, because both branches below set SUCCESS or FAILURE.
        BaselineJobErrorDetailsDto baselineJobErrorDetailsDto = null;
        BaselineNotificationUtils.Status status = BaselineNotificationUtils.Status.PENDING;
        // A null job id becomes "", so the result DTO and the status logs never carry null.
        String jobId = baselineAsyncJobOptions.getJobId() == null ? "" : baselineAsyncJobOptions.getJobId();
        // Both branches build the message the same way, from the result metadata. They differ only
        // in the status and the error code, and an error-details object is attached even on
        // success.
        if (baselineApplyLabelResult.isSuccess()) {
            notificationMsg = baselineUtils.mapToString(baselineApplyLabelResult.getMetadata());
            status = BaselineNotificationUtils.Status.SUCCESS;
            jobContext.log(notificationMsg);
            baselineJobErrorDetailsDto = new BaselineJobErrorDetailsDto(notificationMsg,
                    baselineAsyncJobOptions.getSourcePath(), BaselineJobErrorCodes.DXML_BASELINE_SUCCESS,
                    baselineAsyncJobOptions.getLabel(), baselineAsyncJobOptions.getBaselineName());
        } else {
            notificationMsg = baselineUtils.mapToString(baselineApplyLabelResult.getMetadata());
            status = BaselineNotificationUtils.Status.FAILURE;
            jobContext.log(notificationMsg);
            baselineJobErrorDetailsDto = new BaselineJobErrorDetailsDto(notificationMsg,
                    baselineAsyncJobOptions.getSourcePath(), BaselineJobErrorCodes.DXML_BASELINE_FAILURE,
                    baselineAsyncJobOptions.getLabel(), baselineAsyncJobOptions.getBaselineName());
        }
        // This DTO is both written through the status service and returned to process, which reads
        // its status.
        BaselineAsyncJobResultDto baselineCreateDto = new BaselineAsyncJobResultDto(status, jobId,
                baselineAsyncJobOptions.getSourcePath());
        baselineCreateDto.setBaselineName(baselineAsyncJobOptions.getBaselineName());
        baselineCreateDto.setErrorDetails(baselineJobErrorDetailsDto);
        baselineCreateDto.setUserId(baselineAsyncJobOptions.getUser());
        // The job type is fixed as "baseline-apply-label" for both apply and remove jobs.
        baselineCreateDto.setBaselineJobType("baseline-apply-label");
        // Writing the final status back into the options replaces the FAILURE preset set in
        // process.
        baselineAsyncJobOptions.setJobResult(status);

        // A false return is only logged; it does not change the status returned. Nothing is saved
        // here, because process's session.save persists what this call writes.
        if (this.baselineAsyncJobStatusService.setBaselineJobDetails(baselineCreateDto, session)) {
            log.info(" successfully updated the status of the baseline {} under map {} with status {} for job id {}",
                    baselineAsyncJobOptions.getBaselineName(), baselineAsyncJobOptions.getSourcePath(),
                    status.name(), jobId);
        } else {
            log.info(" failed to update the status of the baseline {} under map {} with status {} for job id {}",
                    baselineAsyncJobOptions.getBaselineName(), baselineAsyncJobOptions.getSourcePath(),
                    status.name(), jobId);
        }
        return baselineCreateDto;
    }

}
