/*
 * Sling job consumer for the topic "fmdita/report/generateExportZip" that builds an export zip for
 * a ditamap. process reads the map path, baseline, flatFS flag and user id from the job's
 * properties and opens a "fmdita-serviceuser" resolver. It checks the dynamic baseline, exports
 * the map to a directory on disk, stores that directory as a zip node and assigns a notification
 * task to the user. The temporary directory is deleted whether storing and notifying succeed or
 * not. On failure the job reports failed, and a failure notification is created only once the
 * retry count has reached DxmlConstants.MAXIMUM_NUMBER_OF_MAP_DOWNLOAD_RETRIES.
 */
package com.adobe.fmdita.rest.exportditamap;

import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ExportDitamap;
import com.adobe.fmdita.common.ExportDitamapDto;
import com.adobe.fmdita.common.ExportDitamapUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.constants.DxmlConstants;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = JobExecutor.class)
@Property(name = "job.topics", value = "fmdita/report/generateExportZip")
public class ExportDitamapJob implements JobExecutor {
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private DynamicBaselineUtils dynamicBaselineUtils;

    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // A missing userId becomes the empty string, so the notification task is assigned to ""
        // rather than null.
        String userId = job.getProperty("userId", String.class);
        if (userId == null) {
            userId = "";
        }

        // Declared outside the try so the catch can name the map in the failure notification. It
        // stays empty if the failure comes before the title lookup.
        String mapTitle = "";
        // try-with-resources closes the service resolver after success or failure. The session
        // used for the baseline check, the export and the zip node all come from it.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {

            final ResourceResolver resolver = loggedInResolver.getResolver();

            Session session = resolver.adaptTo(Session.class);
            String ditamapPath = job.getProperty("ditamapPath", String.class);
            String baseline = job.getProperty("baseline", String.class);
            String flatFS = job.getProperty("flatFS", String.class);
            mapTitle = MiscUtils.getTitle(ditamapPath, session);

            // The servlet in this package passes false and the request session's user id here.
            // This job passes true and the user id recorded on the job.
            dynamicBaselineUtils.checkDynamicBaseline(ditamapPath, baseline, true, session, userId);

            long startTime = System.nanoTime();
            ExportDitamap executor = getExportDitamapInstance(ditamapPath, baseline, session, flatFS);

            long stopTime = System.nanoTime();
            // The nanosecond difference divided by 1,000,000 is logged as whole milliseconds; for
            // example 2,500,000 ns logs 2.
            log.debug("time take to export ditamap {} {} {}", ditamapPath, baseline, (stopTime - startTime) / 1000000);

            String zipNodePath = this.exportMapAndNotify(executor, session, userId, mapTitle);
            // The repository path of the zip node becomes the message of the succeeded result.
            return context.result().message(zipNodePath).succeeded();
        } catch (Exception e) {
            log.error("Export Failed", e);
            log.debug("Retry count for map export job {}", job.getRetryCount());
        /*
         * Failure Notification should be sent only if the job is not going to
         * be retried on failure. In all cases we get a fail result from the
         * jobExecutionContext and from Job.getRetryCount() we can know about the
         * retry happens.
         */
            if (job.getRetryCount() >= DxmlConstants.MAXIMUM_NUMBER_OF_MAP_DOWNLOAD_RETRIES) {
                createNotificationTask(userId, ExportDitamapDto.Status.FAILED, null, mapTitle);
            }
            return context.result().message(e.getMessage()).failed();
        }
    }


    /**
     * execute() writes the export to disk first. If it throws, no directory path exists yet and
     * nothing is deleted. Otherwise the finally removes the directory even when zip creation or
     * notification throws, and a failed delete is only logged, so it neither hides nor replaces
     * the outcome.
     */
    private String exportMapAndNotify(ExportDitamap executor, Session session, String userId, String mapTitle)
            throws RepositoryException, IOException {

        java.nio.file.Path diskPath = executor.execute();
        try {
            Node zipNode = createZipNode(diskPath, session);
            createNotificationTask(userId, ExportDitamapDto.Status.SUCCEED, zipNode.getPath(), mapTitle);

            return zipNode.getPath();
        } finally {
            try {
                FileUtils.deleteDirectory(diskPath.toFile());
            } catch (IOException e) {
                log.warn("Error: Unable to delete temp directory {}", diskPath, e);
            }
        }
    }

    /**
     * Builds a new ExportDitamapUtils for each call and lets it turn the directory into a node in
     * the given session.
     */
    Node createZipNode(java.nio.file.Path diskPath, Session session) throws IOException, RepositoryException {
        ExportDitamapUtils exportDitamapUtils = new ExportDitamapUtils();
        return exportDitamapUtils.exportMapAsZipNode(diskPath, session);
    }

    /**
     * flatFS counts as on only for the exact string "true"; null, "TRUE" or "1" give false.
     */
    ExportDitamap getExportDitamapInstance(String ditamapPath, String baseline, Session session, String flatFS) {
        return new ExportDitamap(ditamapPath, baseline, session, "true".equals(flatFS));
    }

    /**
     * Opens its own service resolver, so it still works when called from process's catch after
     * that method's resolver has been closed. A failure passes null as contentPath, so only a
     * success task points at the zip node. Only LoginException and TaskManagerException are caught
     * and logged; any other exception propagates to the caller.
     */
    void createNotificationTask(String assignee, ExportDitamapDto.Status status, String contentPath, String sourceFileName) {

        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
        	ResourceResolver resolver = loggedInResolver.getResolver();
            TaskManager taskManager = resolver.adaptTo(TaskManager.class);
            Task task = taskManager.createTask(taskManager.getTaskManagerFactory().newTask("download-export-notification"));

            String notificationTitle = getNotificationTitle(status);
            String notificationDescription = getNotificationDescription(status, sourceFileName);

            task.setName(notificationTitle);
            task.setDescription(notificationDescription);
            task.setContentPath(contentPath);
            task.setCurrentAssignee(assignee);

            taskManager.saveTask(task);
        } catch (LoginException | TaskManagerException e) {
            log.error("Error: Unable to create error notification task", e.getMessage());
        }
    }

    /**
     * Every status other than FAILED, including SUCCEED, gets the "ready" title.
     */
    private String getNotificationTitle(ExportDitamapDto.Status status) {
        switch (status) {
            case FAILED:
                return "Map Download Failed";
            case SUCCEED:
            default:
                return "Map Download Ready";
        }
    }

    /**
     * A failed export with a null or empty map name gets the generic sentence. The success branch
     * always formats the name, and MessageFormat prints a null argument as "null".
     */
    private String getNotificationDescription(ExportDitamapDto.Status status, String sourceFileName) {
        switch (status) {
            case FAILED:
                if (null == sourceFileName || sourceFileName.isEmpty())
                    return "Map download failed";
                return java.text.MessageFormat.format("Map download failed for {0}", sourceFileName);
            case SUCCEED:
            default:
                return java.text.MessageFormat.format("Map export package generated for {0}", sourceFileName);
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    /**
     * Clears the reference only when the instance being unbound is the one currently held.
     */
    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if (this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
        this.dynamicBaselineUtils = dynamicBaselineUtils;
    }

    /**
     * Same rule as the other unbind method: a newer binding is kept.
     */
    protected void unbindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
        if (this.dynamicBaselineUtils == dynamicBaselineUtils) {
            this.dynamicBaselineUtils = null;
        }
    }
}
