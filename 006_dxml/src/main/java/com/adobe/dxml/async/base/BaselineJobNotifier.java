/*
 * Turns a finished async baseline job into a task-manager notification assigned to the job's user.
 * The job's properties are normalised through BaselineAsyncJobOptions, and the category is mapped
 * to an operation type. That type then chooses the title, message and content path before
 * sendNotification creates the task. Failures while creating the task are logged and not passed
 * back.
 */
package com.adobe.dxml.async.base;

import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.JobUtils;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.taskmanagement.TaskManagerFactory;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = { BaselineJobNotifier.class }, property = {
		Constants.SERVICE_DESCRIPTION + "=Baseline  async job notifier",
        Constants.SERVICE_VENDOR + "=Adobe", })

public class BaselineJobNotifier {

	private static final Logger LOG = LoggerFactory.getLogger(BaselineJobNotifier.class);

	/**
	 * This method is used to post notification 
	 */
	public void baselineSendNotificationTask(ResourceResolver resolver, Job job,
			BaselineNotificationUtils.Status currentStatus) {
		// Passes an empty DAM path, so getContentPathBasedOnOperation decides the content path.
		baselineSendNotificationTask(resolver, job, currentStatus, "");
	}

	public void baselineSendNotificationTask(ResourceResolver resolver, Job job,
			BaselineNotificationUtils.Status currentStatus,
			String contentPathFromDam) {

		LOG.info("Send notification for async process job (ID:{})", job.getId());
		
		BaselineNotificationUtils.Status jobStatus = currentStatus;
		// The options are rebuilt from the job's stored properties, so any missing key takes its
		// default from BaselineAsyncJobOptions, and the user found there becomes the task
		// assignee.
		BaselineAsyncJobOptions jopOptions = new BaselineAsyncJobOptions(JobUtils.returnJobOptionsBasedOnCategory(job));
		String operationName = getOperationType(jopOptions.getJobCategory());
		String title = BaselineNotificationUtils.getNotificationTitle(operationName, jobStatus);
		String message = getNotificationMessageForNotificationType(operationName, jobStatus, jopOptions);
		String contentPath =  getContentPathBasedOnOperation(jopOptions.getSourcePath(), operationName, contentPathFromDam);

		LOG.info("Sending notification for async process job(ID:{}) with message:{}", job.getId(), message);
		sendNotification(resolver, operationName, title, jobStatus.name(), jopOptions.getUser(), message, contentPath);
	}
	
	// Returns the DAM path unless it is blank and operationName differs from
	// "baseline-download-csv-async-job", in which case the source path is returned. For example,
	// ("/content/map", "baseline-apply-label", "") gives "/content/map", while a non-blank DAM
	// path is always returned as is.
	public String getContentPathBasedOnOperation(String path, String operationName, String contentPathFromDam) {
		if(StringUtils.isBlank(contentPathFromDam) && !(operationName.equals("baseline-download-csv-async-job"))) {
			return path;
		}
		return contentPathFromDam;
	}
	
	// Any other category, including the default "baseline-async-job", becomes
	// "baseline-create-notification". operationName must not be null, since equals is called on
	// it.
	public String getOperationType(String operationName) {
		if(operationName.equals("baseline-apply-label-async-job")){
			return "baseline-apply-label";
		}
		if(operationName.equals("baseline-remove-label-async-job")) {
			return "baseline-remove-label";
		}
		if(operationName.equals("baseline-download-csv-async-job")){
			return "baseline-download-csv";
		}
		return "baseline-create-notification";
	}
	
	// Label operations get the five-argument message, which includes the label and the job
	// category. CSV download and every other type use the same four-argument message built from
	// the title and baseline name.
	public String getNotificationMessageForNotificationType(String operationName, BaselineNotificationUtils.Status jobStatus, BaselineAsyncJobOptions jopOptions) {
		if(operationName.equals("baseline-apply-label") || operationName.equals("baseline-remove-label")) {
			return 	BaselineNotificationUtils.getNotificationMessage(
					jopOptions.getSourcePath(), jobStatus, jopOptions.getLabel(), jopOptions.getJobCategory(), jopOptions.getBaselineName());
		}
		
		if(operationName.equals("baseline-download-csv")) {
			return BaselineNotificationUtils.getNotificationMessage(
					jopOptions.getSourcePath(), jobStatus, jopOptions.getBaselineTitle(), jopOptions.getBaselineName());
		}
		
		return 	BaselineNotificationUtils.getNotificationMessage(jopOptions.getSourcePath(), jobStatus, jopOptions.getBaselineTitle(), jopOptions.getBaselineName());
	}
	
	public void sendNotification(ResourceResolver resolver, String notificationType, String notificationName,
			String status, String userId, String description, String contentPath) {

		TaskManager tm = resolver.adaptTo(TaskManager.class);
		TaskManagerFactory tmf = tm.getTaskManagerFactory();
		Task newTask = null;
		try {
			// CSV downloads use the fixed task type "download-export-notification" and a
			// description built from the content path, ignoring the description argument. Other
			// types use the operation type itself as the task type.
			if ("baseline-download-csv".equals(notificationType)) {
				newTask = tmf.newTask("download-export-notification");
				newTask.setDescription(MessageFormat.format("Map export package generated for {0}", contentPath));
			} else {
				newTask = tmf.newTask(notificationType);
				newTask.setDescription(description);
			}
			newTask.setName(notificationName);
			newTask.setContentPath(contentPath);
			newTask.setCurrentAssignee(userId);
			tm.createTask(newTask);
		} catch (TaskManagerException e) {
			// The exception is logged at warn with only its message and is not rethrown, so
			// callers get no signal that the task was not created.
			LOG.warn("Error: Can't send notification {} of type {} : {}", notificationName, notificationType, e.getMessage());
		}
	}
}
