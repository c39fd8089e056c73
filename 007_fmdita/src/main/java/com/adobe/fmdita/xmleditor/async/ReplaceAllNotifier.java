/*
 * Delivers the end-of-job notification for an asynchronous replace-all run as a Granite task
 * assigned to the user who started it. sendNotificationForReplaceAll rebuilds the job's options
 * from the Sling job's properties, using a helper obtained from the bound ReplaceAllService. It
 * then turns the status and counts into a title and message through ReplaceAllNotificationUtils
 * and hands them to sendNotification. The task's content path points at a logs.txt file under the
 * job's log folder. SCR injects the service reference through the bind and unbind methods, and it
 * must be bound before a notification is sent.
 */
package com.adobe.fmdita.xmleditor.async;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils.Status;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllAsyncJobOptions;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.taskmanagement.TaskManagerFactory;

import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replace all notification service
 *
 *
 */
@Component(metatype = false, immediate = true)
@Service(ReplaceAllNotifier.class)
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "dxml replace all  async job notifier"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ReplaceAllNotifier {
    private static final Logger log = LoggerFactory.getLogger(ReplaceAllNotifier.class);
    @Reference
    ReplaceAllService replaceAllService;

    // Joins the job's log folder with the fixed file name logs.txt, which becomes the task's
    // content path.
    public String getContentPath(String logFilePath) {
        return PathUtils.appendPath(logFilePath, "logs.txt");
    }

    /**
     * Sends Replace all notification
     *
     * @param resolver
     * @param job
     */
    public void sendNotificationForReplaceAll(ResourceResolver resolver, Job job, Status currentStatus, Long totalOccurencesFound, Long totalOccurencesReplaced, int fileReplaced) {

        log.info("Send notification for async process job (ID:{})", job.getId());

        Status jobStatus = currentStatus;

        // The options instance is used only as a converter: it extracts the job's properties into
        // a map and then builds the populated options object from that map.
        ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = replaceAllService.getReplaceAllAsyncJobOptionsInstance();
        HashMap<String, Object> jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
        ReplaceAllAsyncJobOptions jobOptions = replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
        String operationName = getOperationType(jobOptions.getOperationType());
        String title = ReplaceAllNotificationUtils.getNotificationTitle(operationName, jobStatus);
        String message = getNotificationMessageForNotificationType(operationName, jobStatus, jobOptions, totalOccurencesFound, totalOccurencesReplaced, fileReplaced);
        String contentPath = getContentPath(jobOptions.getLogFilePath());
        log.info("Sending notification for async process job(ID:{}) with message:{}", job.getId(), message);
        sendNotification(resolver, operationName, title, jobStatus.name(), jobOptions.getUser(), message, contentPath);

    }

    // Returns "Replace All" for every non-null input; a null input throws NullPointerException
    // from equals.
    public String getOperationType(String operationName) {
        if (operationName.equals("Replace All")) {
            return "Replace All";
        }
        return "Replace All";
    }

    // Both branches produce the same per-path message from the job's path and the counts, so the
    // operation name does not change the result.
    public String getNotificationMessageForNotificationType(String operationName, Status currentStatus, ReplaceAllAsyncJobOptions jopOptions, Long totalOccurencesFound, Long totalOccurencesReplaced,
            int fileReplaced) {
        if (operationName.equals("Replace All")) {
            return ReplaceAllNotificationUtils.getNotificationMessage(currentStatus, jopOptions.getPath(), totalOccurencesFound, totalOccurencesReplaced, fileReplaced);
        }
        return ReplaceAllNotificationUtils.getNotificationMessage(currentStatus, jopOptions.getPath(), totalOccurencesFound, totalOccurencesReplaced, fileReplaced);
    }

    /**
     * Sends notification
     *
     * @param resolver
     * @param notificationType
     * @param notificationName
     * @param status
     * @param userId
     * @param description
     * @param contentPath
     */
    public void sendNotification(ResourceResolver resolver, String notificationType, String notificationName, String status, String userId, String description, String contentPath) {
        // The resolver must adapt to a TaskManager; if it does not, the next line fails with
        // NullPointerException.
        TaskManager tm = resolver.adaptTo(TaskManager.class);
        TaskManagerFactory tmf = tm.getTaskManagerFactory();
        Task newTask = null;
        try {
            newTask = tmf.newTask(notificationType);
            newTask.setDescription(description);
            newTask.setName(notificationName);
            newTask.setContentPath(contentPath);
            newTask.setCurrentAssignee(userId);
            tm.createTask(newTask);
        } catch (TaskManagerException e) {
            log.warn("Error: Unable to  send notification", e);
        }
    }

    protected void bindReplaceAllService(ReplaceAllService replaceAllService) {
        this.replaceAllService = replaceAllService;
    }

    // Clears the field only when the departing service is the one currently held, so a replacement
    // bound earlier is not wiped out.
    protected void unbindReplaceAllService(ReplaceAllService service) {
        if (this.replaceAllService == service) {
            this.replaceAllService = null;
        }
    }

}
