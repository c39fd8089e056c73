/*
 * Creates task-manager notifications for the outcome of translation sync, approve and reject runs.
 * Each public method opens a resolver for a service user, builds a task whose name and description
 * depend on the pass flag, points the task's content path at the projects page plus a project
 * path, assigns it, and saves it. The approve and reject methods read the project title and the
 * job's destination language from the repository to build the description. For auto-approve, a
 * marker property on the job node records that a notification was already sent, so repeat calls
 * for the same job stop early. Failures are logged and not rethrown to the caller.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = TranslationNotificationService.class)
public class TranslationNotificationService {

    private final Logger logger = LoggerFactory.getLogger(TranslationNotificationService.class);

    /**
     * Name of the marker property written on the job node after an auto-approve notification; only
     * its presence is checked before sending again, while its value holds the pass flag.
     */
    final static String TRANSLATION_AUTO_APPROVE_NOTIFICATION_PASS = "translationAutoApproveNotificationPass";

	//TODO this is not CRX apps path. will need to be updated for proper publish.
	//TODO get from appProps
	private static final String AEM_PROJECT_URL = "/libs/cq/core/content/projects.html";
	
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    protected TranslationUtils translationUtils;
    
    /**
	 * Send notification depending if sync has passed or failed
	 * @param pass
	 * @param projectPath
	 * @param projectName
	 * @param initiator
     */
	public void sendSyncNotification(final boolean pass, final String projectPath, final String projectName, String initiator) {
		logger.info("Sending sync notification of status : {}, project path : {}, project name : {}", pass, projectPath, projectName);
		// The try-with-resources closes the resolver when the method ends, on an early return or
		// on failure. This method catches only LoginException and TaskManagerException, so other
		// exceptions reach the caller, unlike the approve and reject methods, which catch
		// Exception.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resourceResolver =loggedInResolver.getResolver();
			TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
			Task t = tM.createTask(tM.getTaskManagerFactory().newTask("translation-sync-notification"));
			if (pass) {
				t.setName("Translation Sync Completed");
				t.setDescription(projectName + ": Files are ready for translation");
			} else {
				t.setName("Translation Sync Failed");
				t.setDescription(projectName + ": Translation sync failed");
			}
			t.setContentPath(AEM_PROJECT_URL + projectPath);
			// A null initiator falls back to the resolver's own user ID, so the task is assigned
			// to the service user.
			if (initiator == null) {
				initiator = resourceResolver.getUserID();
			} 
			t.setCurrentAssignee(initiator);
			tM.saveTask(t);
		} catch (LoginException | TaskManagerException e) {
			logger.error("Send sync notification failed, exception : {} and projectPath : {}", e.getMessage(), projectPath, e);
		}
	}

	/**
	 * Send notification if approve is successful or failed
	 * @param pass
	 * @param isAutoApprove
	 * @param translationJobPath
	 * @param initiator
     */
	public void sendApproveNotification(final boolean pass, final boolean isAutoApprove, final String translationJobPath, String initiator, int count) {
		logger.info("Sending approve notification of status : {}, translation job path : {}", pass, translationJobPath);
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resourceResolver = loggedInResolver.getResolver();
			Session session = resourceResolver.adaptTo(Session.class);
			Node translationJobNode = session.getNode(translationJobPath);
			// The duplicate check applies only to auto-approve; a manual approval creates a new
			// task on every call, even when the marker is set.
			if (isAutoApprove && translationJobNode.hasProperty(TRANSLATION_AUTO_APPROVE_NOTIFICATION_PASS)) {
				logger.warn("Translation approve notification is already processed for job {}", translationJobPath);
				return;
			}
			// The project folder path is used twice: to read the title for the description and to
			// build the content path.
			String projectFolderPath = translationUtils.getProjectFolderPathFromJob(translationJobPath);
			Node projectNode = session.getNode(projectFolderPath);
			String projectName = projectNode.getProperty("jcr:title").getString();
			Node jobNode = session.getNode(translationJobPath);
			String destCode = jobNode.getProperty("destinationLanguage").getString();
			TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
			Task t = tM.createTask(tM.getTaskManagerFactory().newTask("translation-approve-notification"));
			if (pass) {
				t.setName("Translation Approve Completed");
				if (isAutoApprove) {
					t.setDescription("Translation project " + projectName + " [" + destCode + "] approved successfully");
				} else {
					// count appears only in the manual-approve success text, so for example count
					// 3, title P and code fr give "3 assets approved in project P [fr]".
					t.setDescription(count + " assets approved in project " + projectName + " [" + destCode + "]");
				}
			} else {
				t.setName("Translation Approve Failed");
				t.setDescription(projectName + " [" + destCode + "]" + ": Translation approve failed");
			}
			t.setContentPath(AEM_PROJECT_URL + projectFolderPath);
			if (initiator == null) {
				initiator = resourceResolver.getUserID();
			} 
			t.setCurrentAssignee(initiator);
			tM.saveTask(t);
			// The marker is written only after the task is saved, so a failure before that leaves
			// the job unmarked and a later auto-approve call tries again. Because the marker is
			// set for a failed notification as well, any later auto-approve notification for that
			// job is skipped.
			if (isAutoApprove){
				translationJobNode.setProperty(TRANSLATION_AUTO_APPROVE_NOTIFICATION_PASS, pass);
				session.save();
			}
			logger.info("Translation approve notification property is set for job {}", translationJobPath);
		} catch (Exception e) {
			logger.error("Send approve notification failed, exception : {} and translation job path : {}", e.getMessage(), translationJobPath, e);
		}
	}

	/**
	 * Works like the approve path but has no duplicate check, and it reuses the approve
	 * notification task type; count appears only in the success description.
	 */
	public void sendRejectNotification(final boolean pass, final String translationJobPath, String initiator, int count) {
		logger.info("Sending reject notification of status : {}, translation job path : {}", pass, translationJobPath);
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resourceResolver = loggedInResolver.getResolver();
			Session session = resourceResolver.adaptTo(Session.class);
			String projectFolderPath = translationUtils.getProjectFolderPathFromJob(translationJobPath);
			Node projectNode = session.getNode(projectFolderPath);
			String projectName = projectNode.getProperty("jcr:title").getString();
			Node jobNode = session.getNode(translationJobPath);
			String destCode = jobNode.getProperty("destinationLanguage").getString();
			TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
			Task t = tM.createTask(tM.getTaskManagerFactory().newTask("translation-approve-notification"));
			if (pass) {
				t.setName("Translation Reject Completed");
				t.setDescription(count + " assets rejected in project " + projectName + " [" + destCode + "]");
			} else {
				t.setName("Translation Reject Failed");
				t.setDescription(projectName + " [" + destCode + "]" + ": Translation reject failed");
			}
			t.setContentPath(AEM_PROJECT_URL + projectFolderPath);
			if (initiator == null) {
				initiator = resourceResolver.getUserID();
			} 
			t.setCurrentAssignee(initiator);
			tM.saveTask(t);
		} catch (Exception e) {
			logger.error("Send reject notification failed, exception : {} and translation job path : {}", e.getMessage(), translationJobPath, e);
		}
	}
}
