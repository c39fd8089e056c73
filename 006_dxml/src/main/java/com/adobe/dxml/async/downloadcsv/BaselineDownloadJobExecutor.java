/*
 * Runs as a Sling job consumer that turns a stored baseline of a map into a spreadsheet stream and
 * saves it as a timestamped node under a fixed reports folder. process reads the map path and
 * baseline name from the job options and asks the CSV service to build the stream. It then stores
 * that stream and afterwards records a final status and sends a notification. Each of these steps
 * opens and closes its own service-user resolver. The status and notification helpers catch their
 * own exceptions, so a failure in one does not stop the other or change the result that process
 * returns. Cancellation is checked once, before the CSV work; a cancelled job only notifies and
 * writes no status record.
 */
package com.adobe.dxml.async.downloadcsv;

import com.adobe.dxml.async.base.BaselineAsyncJobOptions;
import com.adobe.dxml.async.base.BaselineContextPrinter;
import com.adobe.dxml.async.base.BaselineJobNotifier;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.dto.BaselineDownloadCsvDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.enums.BaselineJobErrorCodes;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.service.BaselineDownloadCsvService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.MultiLevelTree;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.LoginException;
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
 * Registers this executor for the download-baseline-csv job topic, so Sling hands jobs with that
 * topic to process.
 */
@Component(service = JobExecutor.class,
        property = "job.topics=com/adobe/dxml/downloadbaselinecsv")
public class BaselineDownloadJobExecutor implements JobExecutor {

    private final Logger log = LoggerFactory.getLogger(BaselineDownloadJobExecutor.class);

    @Reference
    private BaselineJobNotifier baselineJobNotifier;

    /**
     * Source of every service-user resolver used here; each method closes the one it opens.
     */
    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private BaselineDownloadCsvService baselineDownloadCsvService;

    @Reference
    private DynamicBaselineUtils dynamicBaselineUtils;

    @Reference
    private BaselineUtils baselineUtils;

    @Reference
    private BaselineContextPrinter baselineContextPrinter;

    @Reference
    private BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    @Override
    public JobExecutionResult process(final Job job, final JobExecutionContext context) {
        // Starts progress tracking with no fixed step total and no time estimate; the increments
        // below advance it by 2 and then by 5.
        context.initProgress(0, -1);
        baselineContextPrinter.printLog(context, "Job initialized", log);
        JobExecutionResult result = null;
        // Stays empty unless the CSV node is created, so failed and cancelled jobs pass an empty
        // path to the status update and the notification.
        String nodePath = "";
        // Every exit path overwrites this: CANCELLED on the early return, SUCCESS at the end of
        // the try block and FAILURE in each catch.
        BaselineNotificationUtils.Status currentStatus = BaselineNotificationUtils.Status.PENDING;
        // This resolver is closed when the try block ends, before the status update and
        // notification, which open their own.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            context.incrementProgressCount(2);
            baselineContextPrinter.printLog(context,
                    "2 steps completed. Getting baseline Job Options", log);
            ResourceResolver resolver = loggedInResolver.getResolver();
            // This session is used only for building the CSV; the node is created later through a
            // separate session.
            final Session session = resolver.adaptTo(Session.class);
            final BaselineAsyncJobOptions jobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForDownloadCsv(job));
            // The only cancellation check; the early return skips updateFinalBaselineStatus, so no
            // status record is written for a cancelled job.
            if (context.isStopped()) {
                baselineContextPrinter.printLog(context,
                        "Job Stopped after 4 steps. i.e Before downloading csv for baseline", log);
                result = context.result().message("Canceled").cancelled();
                currentStatus = BaselineNotificationUtils.Status.CANCELLED;
                sendNotification(job, context, currentStatus, nodePath);
                return result;
            }
            // This local options object is not used by updateFinalBaselineStatus, which rebuilds
            // the options from the job, so the stored outcome is driven by currentStatus.
            jobOptions.setJobResult(BaselineNotificationUtils.Status.FAILURE);
            context.incrementProgressCount(5);
            baselineContextPrinter.printLog(context, "preparing to create the csv string",
                    log);
            ByteArrayInputStream csvString = prepareBselineCsv(jobOptions, context, session, resolver);
            // Only a null stream is rejected here; a non-null stream goes on to be stored.
            if (Objects.isNull(csvString)) {
                baselineContextPrinter.printLog(context, false, "Error: the csv string is null or empty ",
                        log);
                // Handled by the DxmlInvalidResourceException catch below. Because the catch order
                // compiles, this type cannot be a subtype of any exception caught earlier.
                throw new DxmlInvalidResourceException("the csv string is null or empty for map "
                        + jobOptions.getSourcePath() + " and baseline "
                        + jobOptions.getBaselineName());
            }
            // The returned repository path becomes the success record's path and is passed to the
            // notification.
            nodePath = createBaselineCsvNode(csvString, jobOptions.getSourcePath(),
                    jobOptions.getBaselineName());
            baselineContextPrinter.printLog(context, "Successfully created the csv , updating baseline status",
                    log);
            result = context.result().message("Baseline download Success").succeeded();
            currentStatus = BaselineNotificationUtils.Status.SUCCESS;
            baselineContextPrinter.printLog(context, "Job finished.", log);
        } catch (RepositoryException | IOException e) {
            String errorMsg = String.format("Error: Baseline download csv Failed %s",
                    e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
            result = context.result().message(e.getMessage()).failed();
            currentStatus = BaselineNotificationUtils.Status.FAILURE;
        } catch (ApplicationException e) {
            String errorMsg = String.format("Error: Baseline download csv in keysspace resolution Failed %s",
                    e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
            result = context.result().message(e.getMessage()).failed();
            currentStatus = BaselineNotificationUtils.Status.FAILURE;
        } catch (DxmlInvalidResourceException e) {
            String errorMsg = String.format("Error: the csv string is null or empty %s", e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
            result = context.result().message(e.getMessage()).failed();
            currentStatus = BaselineNotificationUtils.Status.FAILURE;
        } catch (Exception e) {
            String errorMsg = String.format("Error: Baseline download csv Failed %s",
                    e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
            result = context.result().message(e.getMessage()).failed();
            currentStatus = BaselineNotificationUtils.Status.FAILURE;
        }
        // Reached on success and on every failure, but not on cancellation.
        updateFinalBaselineStatus(job, currentStatus, context, nodePath);
        sendNotification(job, context, currentStatus, nodePath);
        return result;
    }

    /**
     * The csvString parameter actually receives the stored node path, or an empty string. Any
     * failure is only logged, so process still returns its own result.
     */
    public void sendNotification(final Job job, final JobExecutionContext context,
            BaselineNotificationUtils.Status currentStatus, String csvString) {
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            baselineJobNotifier.baselineSendNotificationTask(resolver, job, currentStatus,
                    csvString);
        } catch (Exception e) {
            String errorMsg = String.format("Error: sendiing notification failed %s",
                    e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
        }
    }

    /**
     * Creates the report folder on first use, then stores the stream under a generated name. For
     * example, map "/x/intro.ditamap", baseline "b1" and millis 1700000000000 give
     * "baseline_csv_intro_b1_1700000000000.xlsx".
     */
    String createBaselineCsvNode(ByteArrayInputStream csvString, String map, String baselineName)
            throws RepositoryException, LoginException {
        String path;
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            final Session session = resolver.adaptTo(Session.class);
            if (!session.itemExists("/var/dxml/baselinecsvreports")) {
                baselineUtils.createJcrPath("/var/dxml/baselinecsvreports",
                        "sling:OrderedFolder", session);
            }
            Node downladRootNode = session.getNode("/var/dxml/baselinecsvreports");
            // The Timestamp round trip returns the same milliseconds. Converting them to a String
            // first keeps MessageFormat from adding the digit grouping it would apply to a Long.
            String timeStamp =
                    Long.toString(new java.sql.Timestamp(System.currentTimeMillis()).getTime());
            // getBaseName drops both the folder part and the extension, so "/x/intro.ditamap"
            // becomes "intro".
            String baseMapName = FilenameUtils.getBaseName(map);
            String baselineFileName = MessageFormat.format(
                    "{0}_{1}_{2}_{3}.xlsx", "baseline_csv",
                    baseMapName, baselineName, timeStamp);
            Node download = createNode(downladRootNode, baselineFileName);
            download.setProperty("jcr:data", csvString);
            download.setProperty("jcr:mimeType",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            download.setProperty("jcr:encoding",
                    "UTF-8");
            // A single save persists the folder, the node and its properties; without it the
            // changes would be lost when the resolver closes.
            session.save();
            // The path is read before the resolver closes, while the node is still usable.
            path = download.getPath();
        }
        return path;
    }

    /**
     * Puts the name into a MultiLevelTree rooted at rootNode, built with the two limits shown. It
     * returns the JCR node held by the holder that insert gives back, so callers should read the
     * final path from that node.
     */
    public Node createNode(Node rootNode, String name) {
        NodeHolder parentNode = new NodeHolder(rootNode);
        MultiLevelTree hierarchy =
                new MultiLevelTree(parentNode, 3,
                        20);
        NodeHolder downloadNodeHolder = hierarchy.insert("path", name);
        return downloadNodeHolder.getJcrNode();
    }

    /**
     * Works in two stages. The service first turns the baseline's stored JSON into row objects,
     * using the source path, baseline name, last-modifier and session. It then serializes those
     * rows into a stream, with the dynamic-baseline flag passed through.
     */
    public ByteArrayInputStream prepareBselineCsv(BaselineAsyncJobOptions jobOptions,
            JobExecutionContext context, Session session, ResourceResolver pathResolver)
            throws IOException, RepositoryException, ApplicationException {
        long stopStart = System.nanoTime();
        List<BaselineDownloadCsvDto> csvRefList =
                baselineDownloadCsvService.convertBaselineJsonToCsv(jobOptions.getSourcePath(),
                        jobOptions.getBaselineName(), jobOptions.getBaselineLastModifiedBy(),
                        session);
        ByteArrayInputStream outputStream = baselineDownloadCsvService
                .convertIntoCSVString(csvRefList, jobOptions.isBaselineDynamic());
        long stopEnd = System.nanoTime();
        // Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example, 250,000,000 ns
        // is logged as 250.
        log.debug("time take to convert json to csv {} {} {}", jobOptions.getSourcePath(),
                jobOptions.getBaselineName(), (stopEnd - stopStart) / 1000000);
        return outputStream;
    }

    public void updateFinalBaselineStatus(final Job job,
            BaselineNotificationUtils.Status currentStatus, final JobExecutionContext context,
            String nodePath) {
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            final BaselineAsyncJobOptions jobOptions = new BaselineAsyncJobOptions(JobUtils.getOptionsFromJobForDownloadCsv(job));
            // Only SUCCESS counts as success; FAILURE, and any other status, is written as a
            // failure record.
            boolean isCsvSuccessfull = currentStatus == BaselineNotificationUtils.Status.SUCCESS;
            String errorMessage = String.format("updating baseline for path %s  with name %s",
                    jobOptions.getSourcePath(), jobOptions.getBaselineName());
            baselineContextPrinter.printLog(context, errorMessage, log);
            ResourceResolver resolver = loggedInResolver.getResolver();
            final Session session = resolver.adaptTo(Session.class);
            // Any exception from building the options, opening the resolver or writing the status
            // is logged and swallowed, so the notification still runs afterwards.
            setBaslineStatus(jobOptions, isCsvSuccessfull, session, context, nodePath);
        } catch (Exception e) {
            String errorMsg = String.format("Error: sendiing notification failed %s",
                    e.getMessage());
            baselineContextPrinter.printLog(context, false, errorMsg, e, log);
        }
    }

    /**
     * Builds one result record and writes it through the status service. On success the error
     * details carry the success code and the stored CSV node path. On failure they carry the
     * failure code and the map's source path.
     */
    public void setBaslineStatus(BaselineAsyncJobOptions baselineJobOptions,
            boolean isCsvSuccessfull, final Session session, JobExecutionContext context,
            String nodePath) {
        BaselineJobErrorDetailsDto errorMessage = new BaselineJobErrorDetailsDto();
        // This initial value is always replaced by one of the two branches below.
        BaselineNotificationUtils.Status baselineStatus = BaselineNotificationUtils.Status.PENDING;
        String errorMessageString;
        // A missing job id is stored as an empty string rather than null.
        String jobId =
                baselineJobOptions.getJobId() == null ? "" : baselineJobOptions.getJobId();
        if (isCsvSuccessfull) {
            baselineStatus = BaselineNotificationUtils.Status.SUCCESS;
            errorMessageString = MessageFormat.format("Result of download csv for baseline {0} under map {1} is success ",
                    baselineJobOptions.getBaselineName(), baselineJobOptions.getSourcePath());
            baselineContextPrinter.printLog(context, errorMessageString, log);
            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_SUCCESS);
            errorMessage.setPath(nodePath);
            errorMessage.setBaseline(baselineJobOptions.getBaselineName());
        } else {
            baselineStatus = BaselineNotificationUtils.Status.FAILURE;
            errorMessageString = MessageFormat.format("Result of download csv for baseline {0} under map {1} is failed ",
                    baselineJobOptions.getBaselineName(), baselineJobOptions.getSourcePath());
            baselineContextPrinter.printLog(context, errorMessageString, log);
            errorMessage.setCodeEnum(BaselineJobErrorCodes.DXML_BASELINE_FAILURE);
            errorMessage.setPath(baselineJobOptions.getSourcePath());
            errorMessage.setBaseline(baselineJobOptions.getBaselineName());
        }
        final BaselineAsyncJobResultDto baselineCreateDto =
                new BaselineAsyncJobResultDto(baselineStatus, jobId,
                        baselineJobOptions.getSourcePath());
        baselineCreateDto.setBaselineName(baselineJobOptions.getBaselineName());
        baselineCreateDto.setErrorDetails(errorMessage);
        baselineCreateDto.setUserId(baselineJobOptions.getUser());
        baselineCreateDto.setBaselineJobType("baseline-download-csv");
        // The write reports failure only through its boolean result, which is logged at info level
        // and not raised, so callers cannot tell whether the record was saved.
        if (!baselineAsyncJobStatusService.setBaselineJobDetails(baselineCreateDto, session)) {
            log.info(" failed to update the status of the baseline {} under map {} with status {} for job id {}",
                    baselineJobOptions.getBaselineName(), baselineJobOptions.getSourcePath(),
                    baselineStatus.name(), jobId);
        } else {
            log.info(" successfully updated the status of the baseline {} under map {} with status {} for job id {}",
                    baselineJobOptions.getBaselineName(), baselineJobOptions.getSourcePath(),
                    baselineStatus.name(), jobId);
        }
    }
}
