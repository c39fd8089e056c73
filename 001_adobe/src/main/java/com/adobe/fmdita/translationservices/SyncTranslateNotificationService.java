/*
 * Tracks sync translate jobs by listening to workflow events and sends one pass or fail
 * notification per job once none of its workflows is still running. The OSGi event filter admits
 * only workflow instances whose id contains one of two model markers. handleEvent drops transition
 * and resume events and passes the rest to processSyncTranslateWorkflowEvent. That method opens a
 * service-user session, reads the job id, destination and project details from the workflow
 * metadata, and asks shouldProcessWorkflowEvent whether to record the event. updateJobIndex then
 * moves a "model|destination" entry between started, completed and error sets in the shared
 * in-memory index. processNotificationForJobId inspects that index after every event, notifies
 * once the job has passed or failed, and deletes the job's entry.
 */
package com.adobe.fmdita.translationservices;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.translationentities.TranslationProjectVersion;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, metatype = true)
@Service
@Properties({
		// The LDAP filter lets through events whose instance id contains either marker;
		// handleEvent still checks the id again to choose the model name.
		@Property(name = "event.topics", value = "com/day/cq/workflow/event"),
		@Property(name = "event.filter", value = "(|(WorkflowInstanceId=*dam-update-language-copy*)(WorkflowInstanceId=*prepare_translation_project*))") })
public class SyncTranslateNotificationService implements EventHandler {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    protected SlingRepository repository;

    @Reference
    private WorkflowService workflowService;

    @Reference
    private TranslationNotificationService translationNotificationService;

    @Reference
    TranslationServiceFactory translationServiceFactory;
    
    // Maps a job id to the STARTED, COMPLETED and ERROR sets of "model|destination" strings, plus
    // an INITIATOR singleton. Only updateJobIndex and deleteSyncTranslateJobEntry hold the
    // instance lock while touching it.
    private Map<String, Map<String, Set<String>>> syncTranslateJobIndex ;
    
    // These four keys index the inner map of each job entry; their values are never shown to
    // users.
    private final String completedKey = "COMPLETED";
    private final String errorKey =  "ERROR";
    private final String startedKey =  "STARTED";
    private final String initiatorKey =  "INITIATOR";
    
    // Both markers are matched as substrings of workflow instance ids, and each also becomes the
    // model half of an index entry.
    public static final String prepareTranslationProjectKey = "prepare_translation_project";
	public static final String damUpdateLanguageCopyKey = "dam-update-language-copy";

    @Activate
    public void activate(Map<String,Object> properties) {
    	// Each activation starts with an empty index, so job progress lives only in memory.
    	syncTranslateJobIndex = new HashMap<String,Map<String,Set<String>>>();
    }

    @Override
    public void handleEvent(Event event) {
        log.debug("Received event of topic: {}", event.getTopic());

        final Object type = event.getProperty("EventType");
        final String workflowInstanceId = (String) event.getProperty("WorkflowInstanceId");
        log.debug("Received workflow event of instanceId: {}", workflowInstanceId);
        String workflowModel;
        // The dam-update marker is tested first, so an id containing both markers is treated as
        // that model.
        if (workflowInstanceId.contains(damUpdateLanguageCopyKey)) {
        	workflowModel = damUpdateLanguageCopyKey;
		} else if (workflowInstanceId.contains(prepareTranslationProjectKey)){
			workflowModel = prepareTranslationProjectKey;
		} else {
    		return;
    	}

        // Transitions and resumes do not change a job's state. Other types go on, but
        // updateJobIndex acts only on started, completed, aborted, suspended and JobFailed.
        if (!type.equals("NodeTransition") && !type.equals("WorkflowResumed")){
        	processSyncTranslateWorkflowEvent(event, type, workflowInstanceId, workflowModel);
        }
        
    }
    
    /**
     * Records the workflow event against its sync translate job and sends a
     * notification once the job has passed or failed.
     * @param event
     * @param type
     * @param workflowInstanceId
     * @param workflowModel
     */
    @SuppressWarnings("resource")
	private void processSyncTranslateWorkflowEvent(Event event, Object type, String workflowInstanceId, String workflowModel) {
        // These values are declared outside the try so the notification step can use them after
        // the session closes; if loading fails, they stay null.
        WorkflowSession session = null;
        String syncTranslateJobId = null;
        String projectTitle = null;
        Boolean autoApprove = null;
        String destination = null;
        String projectFolderPath = null;
        String initiator = null;
        // The session belongs to the "fmdita-serviceuser" service user, and try-with-resources
        // closes the state when the block ends.
        try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            WorkflowData data;                     
    		
            session = (WorkflowSession)this.workflowService.getWorkflowSession(loggedInState.getSession());
            final Workflow workflow = session.getWorkflow(workflowInstanceId);
            initiator = workflow.getInitiator();
            data = workflow.getWorkflowData();
            // The job id groups every workflow of one sync translate run, so events from separate
            // workflows meet under one index entry.
            syncTranslateJobId = data.getMetaDataMap().get("syncTranslateId", String.class);
            // The flag is read only when the key is present; otherwise it stays null.
            if(data.getMetaDataMap().containsKey("autoApproveFlag")){
            	autoApprove = data.getMetaDataMap().get("autoApproveFlag", Boolean.class);
            }
            projectFolderPath = data.getMetaDataMap().get("projectFolderPath", String.class);
            projectTitle = data.getMetaDataMap().get("projectTitle", String.class);
            // The destination string becomes part of the index entry as is. Start and completion
            // events must carry the same value, or completion will not clear the started entry.
            destination = data.getMetaDataMap().get("translateLanguages", String.class);
            log.debug("Workflow data, workflowId : {}, jobId : {}, destination language : {}", new Object[]{workflowInstanceId, syncTranslateJobId, destination});
            
            if(shouldProcessWorkflowEvent(loggedInState.getSession(), projectFolderPath, type, syncTranslateJobId)){
            	updateJobIndex(type, workflowInstanceId, workflowModel, syncTranslateJobId, destination, initiator, loggedInState.getSession(), autoApprove, projectFolderPath, projectTitle);
            } else {
            	log.debug("Skipping the above Event!!");
            }
            
        } catch (final WorkflowException | RepositoryException e) {
        	log.error("Unable to load workflow instance: {}",
        			event.getProperty("WorkflowInstanceId"), e);
        } finally {
            if (session != null) {
            	// The finally block logs out the JCR session behind the workflow session even when
            	// loading failed.
            	session.getSession().logout();
            }
        }
        
        // This runs for every admitted event, including skipped ones and failed loads. Deleting
        // the entry after notifying keeps a job from being announced twice.
        processNotificationForJobId(syncTranslateJobId, projectTitle, projectFolderPath);
	}

	// Passed requires an empty error set and failed requires a non-empty one, so at most one
	// branch fires. The initiator is null unless a dam-update workflow recorded it.
	private void processNotificationForJobId(String jobId, String projectTitle, String projectFolderPath) {
			if(ifJobIdPassed(jobId)){
				translationNotificationService.sendSyncNotification(true, projectFolderPath, projectTitle, getInitiatorForJob(jobId));
				deleteSyncTranslateJobEntry(jobId);
			} else if(ifJobIdFailed(jobId)){
				translationNotificationService.sendSyncNotification(false, projectFolderPath, projectTitle, getInitiatorForJob(jobId));
				deleteSyncTranslateJobEntry(jobId);
			}
	}

	// Synchronized so that events delivered at the same time do not interleave their changes to
	// the shared index.
	private synchronized void updateJobIndex(Object type, String workflowInstanceId, String workflowModel,
											String syncTranslateJobId, String destination, String initiator, Session session, Boolean autoApproveFlag, 
											String projectFolderPath, String projectTitle) {
		log.debug("Workflow event came for type : {}", type);
		if(type.equals("WorkflowStarted")) {
			log.debug("Workflow has started : {}", workflowInstanceId);
			addSyncTranslateJobEntry(syncTranslateJobId, workflowModel, destination, initiator);
		} else if (type.equals("WorkflowCompleted")){
			log.debug("Workflow has ended: {}", workflowInstanceId);
			completeSyncTranslateJobEntry(syncTranslateJobId, workflowModel, destination);
			
		} else if (Arrays.asList("WorkflowAborted", "WorkflowSuspended", "JobFailed").contains(type)){
			log.debug("Workflow error: {}", workflowInstanceId);
			addFailedSyncTranslateJobEntry(syncTranslateJobId, workflowModel, destination);
			
		}
	}
	
	// Acts only for the prepare model with a non-null flag. It scans child nodes of the project
	// folder whose names start with the project title, joins their destinationLanguage values with
	// a trailing ";" each, and sets the approve flag on exact matches only. For example, fr and de
	// give "fr;de;", which matches only "fr;de;". The session is saved once after the scan.
	private void updateAutoApproveFlag(final Session session, String workflowModel, String projectFolderPath, String projectTitle,
			Boolean autoApproveFlag, String destinations) {
		log.debug("Updating auto-approve flag with projectFolderPath : {}, projectTitle : {}, destinations : {}, workflowModel : {}", new Object[]{projectFolderPath, projectTitle, destinations, workflowModel});
		if(!workflowModel.equals(prepareTranslationProjectKey)){
			return;
		}
		
		if(autoApproveFlag == null){
			log.debug("Value of autoApprove is NULL!!");
			return;
		}
		
		log.debug("Updating auto-approve value to {}", autoApproveFlag);
		
		try {
			Node projectFolderNode = session.getNode(projectFolderPath);
			NodeIterator itr = projectFolderNode.getNodes();
			while (itr.hasNext()){
				Node projectNode = itr.nextNode();
				if(projectNode.getName().startsWith(projectTitle)){
					if(projectNode.hasNode("jcr:content")){
						if(projectNode.getNode("jcr:content").hasProperty("destinationLanguage")) {
							
							Value[] destinationLanguages = projectNode.getNode("jcr:content").getProperty("destinationLanguage").getValues();
							String destinationsPropertyJoined = "";
							for (Value v : destinationLanguages) {
								destinationsPropertyJoined = destinationsPropertyJoined + v.getString() + ";";
							}
							
							if(destinationsPropertyJoined.equals(destinations)){
								projectNode.getNode("jcr:content").setProperty("translationAutomaticApproveEnable", autoApproveFlag.booleanValue());
							}
						}
					}
				}
			}
			session.save();
            
		} catch (RepositoryException e) {
			log.error("Error while adding auto approve flag", e);
		}
		
	}
	
	// putIfAbsent keeps an existing entry, so several workflows of one job build up. For example,
	// a prepare start for "fr;de;" and a dam-update start for "fr" leave STARTED holding
	// "prepare_translation_project|fr;de;" and "dam-update-language-copy|fr".
	private void addSyncTranslateJobEntry(String jobId, String workflowModel, String destination, String initiator) {
		syncTranslateJobIndex.putIfAbsent(jobId, new HashMap<String, Set<String>>());
		if(workflowModel.equals(damUpdateLanguageCopyKey)){
			// Each dam-update start replaces the initiator, so the last one to start wins; the
			// singleton set cannot be changed later.
			syncTranslateJobIndex.get(jobId).put(initiatorKey, Collections.singleton(initiator));
			
		}
		syncTranslateJobIndex.get(jobId).putIfAbsent(startedKey, new HashSet<>());
		syncTranslateJobIndex.get(jobId).get(startedKey).add(workflowModel + "|" + destination);
	}
	
	// Returns null when no dam-update workflow has recorded an initiator for the job.
	private String getInitiatorForJob(String jobId){
		if(syncTranslateJobIndex.containsKey(jobId)
				&& syncTranslateJobIndex.get(jobId).containsKey(initiatorKey)){
				return syncTranslateJobIndex.get(jobId).get(initiatorKey).iterator().next();
		}
		return null;
	}

	// Moves the pair from STARTED to COMPLETED. This relies on the STARTED key existing, which
	// shouldProcessWorkflowEvent ensures for every non-start event it admits.
	private void completeSyncTranslateJobEntry(String jobId, String workflowModel, String destination) {
		syncTranslateJobIndex.computeIfAbsent(jobId, k -> new HashMap<String, Set<String>>());
		syncTranslateJobIndex.get(jobId).putIfAbsent(completedKey, new HashSet<>());
		syncTranslateJobIndex.get(jobId).get(startedKey).remove(workflowModel + "|" + destination);
		syncTranslateJobIndex.get(jobId).get(completedKey).add(workflowModel + "|" + destination);
	}
	
	// Moves the pair from STARTED to ERROR, under the same STARTED precondition as completion.
	private void addFailedSyncTranslateJobEntry(String jobId, String workflowModel, String destination) {
		syncTranslateJobIndex.computeIfAbsent(jobId, k -> new HashMap<String, Set<String>>());
		syncTranslateJobIndex.get(jobId).putIfAbsent(errorKey, new HashSet<>());
		syncTranslateJobIndex.get(jobId).get(startedKey).remove(workflowModel + "|" + destination);
		syncTranslateJobIndex.get(jobId).get(errorKey).add(workflowModel + "|" + destination);
		
	}
	
	// Synchronized with updateJobIndex so that removal does not overlap an update to the same map.
	private synchronized void deleteSyncTranslateJobEntry(String jobId){
		log.debug("Deleting job entry with ID : {}", jobId);
		if (syncTranslateJobIndex.containsKey(jobId)){
			syncTranslateJobIndex.remove(jobId);
		}
	}
	
	// For example, an empty STARTED set with COMPLETED holding one entry and no ERROR key passes.
	// Adding one ERROR entry makes this false and ifJobIdFailed true.
	private boolean ifJobIdPassed(String jobId){
		// nothing still started, no errors and at least one completed workflow
		if (syncTranslateJobIndex.containsKey(jobId)
				&& syncTranslateJobIndex.get(jobId).containsKey(startedKey)) {
			if(syncTranslateJobIndex.get(jobId).get(startedKey).isEmpty()
					&& !(syncTranslateJobIndex.get(jobId).containsKey(errorKey)
					&& !syncTranslateJobIndex.get(jobId).get(errorKey).isEmpty())
					&& (syncTranslateJobIndex.get(jobId).containsKey(completedKey))
					&& (!syncTranslateJobIndex.get(jobId).get(completedKey).isEmpty())){
				return true;
			}
		}
		return false;
	}
	
	// A failure needs no completed workflow: one error is enough once STARTED is empty.
	private boolean ifJobIdFailed(String jobId){
		// nothing still started and at least one failed workflow
		if (syncTranslateJobIndex.containsKey(jobId)
				&& syncTranslateJobIndex.get(jobId).containsKey(startedKey)) {
			if(syncTranslateJobIndex.get(jobId).get(startedKey).isEmpty()
					&& (syncTranslateJobIndex.get(jobId).containsKey(errorKey)
					&& !syncTranslateJobIndex.get(jobId).get(errorKey).isEmpty())){
				return true;
			}
		}
		return false;
	}

	// Events are ignored when the project folder is missing or its translation service reports
	// version V2. Start events are always admitted; other events are admitted only for jobs that
	// have a STARTED key, even an empty one.
	private boolean shouldProcessWorkflowEvent(Session session, String projectFolderPath, Object type, String jobId) throws RepositoryException {
		if(!session.nodeExists(projectFolderPath) || 
				translationServiceFactory.getTranslationServiceFromProjectFolderNode(session.getNode(projectFolderPath)).getVersion().equals(TranslationProjectVersion.V2)){
			return false;
		}
		
		if(type.equals("WorkflowStarted")){
			return true;
		}
		
		if(syncTranslateJobIndex.containsKey(jobId) && syncTranslateJobIndex.get(jobId).containsKey(startedKey)){
			return true;
		}
		return false;
	}

    protected void bindRepository(final SlingRepository repository) { this.repository = repository; }

    // An unbind clears the field only when it matches the bound instance, so a late unbind of a
    // replaced reference keeps the new one.
    protected void unbindRepository(final SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindWorkflowService(final WorkflowService workflowService) { this.workflowService = workflowService; }

    // Same identity check as unbindRepository, applied to the workflow service.
    protected void unbindWorkflowService(final WorkflowService workflowService) {
        if (this.workflowService == workflowService) {
            this.workflowService = null;
        }
    }

    protected void bindTranslationNotificationService(final TranslationNotificationService translationNotificationService) { this.translationNotificationService = translationNotificationService; }

    // Same identity check, applied to the notification service.
    protected void unbindTranslationNotificationService(final TranslationNotificationService translationNotificationService) {
        if (this.translationNotificationService == translationNotificationService) {
            this.translationNotificationService = null;
        }
    }

    protected void bindTranslationServiceFactory(final TranslationServiceFactory translationServiceFactory) { this.translationServiceFactory = translationServiceFactory; }

    // Same identity check, applied to the translation service factory.
    protected void unbindTranslationServiceFactory(final TranslationServiceFactory translationServiceFactory) {
        if (this.translationServiceFactory == translationServiceFactory) {
            this.translationServiceFactory = null;
        }
    }
}
