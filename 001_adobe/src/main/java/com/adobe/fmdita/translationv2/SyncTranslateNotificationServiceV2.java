/*
 * Listens for workflow events on translation-preparation instances and sends one sync notification
 * per project when its last workflow finishes or when any of them fails. handleEvent filters the
 * events, then decorateEventAndProcess reads the job metadata from the workflow instance as a
 * service user and passes it to processEvent. The only state shared across events is the
 * multi-valued guidesWorkflowIdsCreated property on the project folder node, which holds the
 * workflow ids still outstanding. A completion removes its own id from that property, and a
 * failure clears it. A notification goes out only when an event's update is the one that empties a
 * non-empty list.
 */
package com.adobe.fmdita.translationv2;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.adobe.fmdita.translationservices.TranslationNotificationService;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import lombok.SneakyThrows;

import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event filter already limits delivery to instance ids containing the marker, but handleEvent
 * checks the id again before doing any work.
 */
@Component(immediate = true, service = EventHandler.class, property = {
        "event.topics=com/day/cq/workflow/event", "event.filter(WorkflowInstanceId=*prepare_translation_project*)"
})
public class SyncTranslateNotificationServiceV2 implements EventHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Reference
    protected SlingRepository repository;

    @Reference
    private WorkflowService workflowService;

    @Reference
    private TranslationNotificationService translationNotificationService;

    private static final String SYNC_TRANSLATION_NOTIFICATION_ERROR_LOG_MESSAGE = "No workflow ids found for the project: {}";
    public static final String PREPARE_TRANSLATION_PROJECT = "prepare_translation_project";

    @Override
    public void handleEvent(Event event) {
        log.debug("Received event of topic: {}", event.getTopic());
        Object eventType = event.getProperty("EventType");
        String instanceId = (String) event.getProperty("WorkflowInstanceId");

        log.debug("Received workflow event of instanceId: {}", instanceId);
        if (eventValidForProcessing(instanceId, eventType)) {
            decorateEventAndProcess(event, eventType, instanceId);
        }
    }

    // Accepts an event only if its id contains the marker and its type is not one of the three
    // start or transition types. For example, WorkflowCompleted passes and NodeTransition is
    // dropped. Any other accepted type that processEvent does not recognise just reads the
    // metadata and does nothing.
    private boolean eventValidForProcessing(String instanceId, Object eventType) {
        if (!instanceId.contains(PREPARE_TRANSLATION_PROJECT)) {
            return false;
        } else if (eventType.equals("NodeTransition") ||
                eventType.equals("WorkflowResumed") ||
                eventType.equals("WorkflowStarted")) {
            return false;
        } else {
            return true;
        }
    }

    // SneakyThrows lets checked exceptions that the catch below does not list propagate without
    // being declared.
    @SneakyThrows
    private void decorateEventAndProcess(Event event, Object eventType, String instanceId) {
        String jobId = null;
        String projectTitle = null;
        String projectFolderPath = null;
        String initiator = null;
        WorkflowSession workflowSession = null;
        // The same service-user session is used for the workflow lookup and for the repository
        // updates in processEvent.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            workflowSession = workflowService.getWorkflowSession(loggedInState.getSession());
            Workflow instance = workflowSession.getWorkflow(instanceId);
            initiator = instance.getInitiator();
            WorkflowData data = instance.getWorkflowData();
            // Only workflows started with a syncTranslateId in their metadata are handled. Events
            // from any other instance are ignored without logging.
            if (data.getMetaDataMap().containsKey("syncTranslateId")) {
                jobId = data.getMetaDataMap().get("syncTranslateId", String.class);
                projectFolderPath = data.getMetaDataMap().get("projectFolderPath", String.class);
                projectTitle = data.getMetaDataMap().get("projectTitle", String.class);
                String translateLanguages = data.getMetaDataMap().get("translateLanguages", String.class);
                log.debug("Workflow data, workflowId : {}, jobId : {}, destination language : {}", instanceId, jobId, translateLanguages);
                processEvent(eventType, instanceId, jobId, initiator, loggedInState.getSession(),
                        projectFolderPath, projectTitle);
            }
        } catch (WorkflowException | RepositoryException | ApplicationException ex) {
            log.error("Unable to load workflow instance: {}", event.getProperty("WorkflowInstanceId"), ex);
        } finally {
            // Runs whether or not processing succeeded, but only once a workflow session was
            // obtained.
            if (workflowSession != null) {
                workflowSession.getSession().logout();
            }
        }
    }

    // Synchronized so that concurrent events handled by this component cannot interleave their
    // read-modify-write of the project's workflow id list.
    private synchronized void processEvent(Object eventType, String instanceId, String jobId, String initiator,
                                           Session session, String projectFolderPath, String projectTitle)
            throws ApplicationException, RepositoryException
    {
        log.debug("Workflow event came for type : {}", eventType);
        boolean projectSuccess = false;
        boolean sendNotification = false;
        // Both branches produce a notification only when the repository update reports it is the
        // one that finished the project. Success is reported for the last completion, and failure
        // for the first error that still found ids.
        if (eventType.equals("WorkflowCompleted")) {
            log.debug("Workflow has ended: {}", instanceId);
            sendNotification = markWorkflowIdCompleted(session, jobId, projectFolderPath);
            projectSuccess = true;

        } else if (Arrays.asList("WorkflowAborted", "WorkflowSuspended",
                "JobFailed").contains(eventType)) {
            log.debug("Workflow error: {}", instanceId);
            sendNotification = removeAllWorkflowIds(session, jobId, projectFolderPath);
        }
        if (sendNotification) {
            translationNotificationService.sendSyncNotification(projectSuccess, projectFolderPath, projectTitle, initiator);
        }
    }

    // Removes workflowId from the outstanding list and returns true only if the id was present and
    // the list is now empty. Example: with [a, b], completing a leaves {b} (2 > 1 but not empty),
    // so the result is false. Then completing b turns [b] into {} (1 > 0 and empty), so the result
    // is true. A repeated completion of b finds no change in length and returns false, so no
    // second notification is sent.
    private Boolean markWorkflowIdCompleted(Session session, String workflowId, String projectFolderPath)
            throws RepositoryException, ApplicationException
    {
        log.debug("Marking workflow as completed: {}", workflowId);

        if (!session.nodeExists(projectFolderPath)) {
            throw new ApplicationException("Project folder does not exist: " + projectFolderPath);
        }

        if (!session.getNode(projectFolderPath).hasProperty("guidesWorkflowIdsCreated")) {
            log.debug(SYNC_TRANSLATION_NOTIFICATION_ERROR_LOG_MESSAGE, projectFolderPath);
            return false;
        }

        // The values are re-read inside the lambda rather than reused from the check above, so
        // each attempt works on the property as it stands at that moment.
        Optional<Boolean> isProjectCreationCompleted = new RetriableRepoOps(session).commitWithRetry(() -> {
            Value[] values = session.getNode(projectFolderPath).getProperty("guidesWorkflowIdsCreated").getValues();

            // Using a set also collapses duplicate stored ids, which shortens the list even when
            // workflowId was absent. Because of that, an empty result still returns true in that
            // case.
            Set<String> filteredWorkflowIds = new HashSet<>();
            for (Value value : values) {
                if (!value.getString().equals(workflowId)) {
                    filteredWorkflowIds.add(value.getString());
                }
            }
            session.getNode(projectFolderPath).setProperty("guidesWorkflowIdsCreated", filteredWorkflowIds.toArray(new String[0]));
            session.save();

            if (values.length > filteredWorkflowIds.size()) {
                if (filteredWorkflowIds.isEmpty()) {
                    return true;
                }
            }
            return false;
        });

        // An empty result from commitWithRetry is treated as no notification.
        return isProjectCreationCompleted.orElse(false);
    }

    // On any failure, clears the whole outstanding list for the project, not just this workflow's
    // id. This makes the project count as failed as soon as one of its workflows errors.
    private Boolean removeAllWorkflowIds(Session session, String workflowId, String projectFolderPath) throws RepositoryException, ApplicationException {
        log.debug("Removing all workflowIds: {}", workflowId);
        if (!session.nodeExists(projectFolderPath)) {
            throw new ApplicationException("Project folder does not exist: " + projectFolderPath);
        }

        if (!session.getNode(projectFolderPath).hasProperty("guidesWorkflowIdsCreated")) {
            log.debug(SYNC_TRANSLATION_NOTIFICATION_ERROR_LOG_MESSAGE, projectFolderPath);
            return false;
        }

        Property workflowIdsProperty = session.getNode(projectFolderPath).getProperty("guidesWorkflowIdsCreated");
        // An already empty list means an earlier failure or the final completion has handled this
        // project, so no notification is sent.
        if (workflowIdsProperty.getValues().length == 0) {
            log.debug(SYNC_TRANSLATION_NOTIFICATION_ERROR_LOG_MESSAGE, projectFolderPath);
            return false;
        }

        Optional<Boolean> isProjectCreationCompleted = new RetriableRepoOps(session).commitWithRetry(() -> {
            Value[] values = session.getNode(projectFolderPath).getProperty("guidesWorkflowIdsCreated").getValues();
            session.getNode(projectFolderPath).setProperty("guidesWorkflowIdsCreated", new String[] {});
            session.save();
            // the return validation is to ensure workflowIds are not processed more than once. This would ensure only 1 email
            // notification is sent for each workflowId when an error is encountered
            if (values.length > 0) {
                return true;
            }

            return false;
        });

        // As with completion, an empty result from commitWithRetry means no notification is sent.
        return  isProjectCreationCompleted.orElse(false);
    }
}
