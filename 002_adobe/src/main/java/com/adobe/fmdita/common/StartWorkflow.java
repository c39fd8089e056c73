package com.adobe.fmdita.common;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for executing workflow. To prevent duplication of code across classes,
 * use functions from this class.
 */
@Component
@Service(StartWorkflow.class)
@Properties({@Property(name = Constants.SERVICE_DESCRIPTION, value = "Generic Workflow starting service"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
        })
public class StartWorkflow {

    @Reference
    private WorkflowService workflowService;

    @Reference
    protected SlingRepository repository;

    protected static final Logger LOG = LoggerFactory.getLogger(StartWorkflow.class);

    /**
     * This method is called to start a workflow onto a payload.
     */
    public  void startWorkflow(final Session session, final String payloadPath, final String workflowName) throws WorkflowException {
        // Starts with empty metadata; the map is only read, never stored.
        startWorkflow(session, payloadPath, workflowName, new HashMap<>());
    }

    /**
     * This method is called to start a workflow with some metadata onto a payload.
     */
    public  void startWorkflow(final Session session, final String payloadPath, final String workflowName, final Map<String, Object> metadata) throws WorkflowException {
        try {
            final WorkflowSession wfSession = workflowService.getWorkflowSession(session);
            final WorkflowModel wfModel = wfSession.getModel(workflowName);
            // The payload is given as a JCR path.
            final WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", payloadPath);
            // Every metadata entry is copied into the workflow's metadata map before start.
            metadata.keySet().forEach(key -> wfData.getMetaDataMap().put(key, metadata.get(key)));
            wfSession.startWorkflow(wfModel, wfData);
        } catch (WorkflowException ex) {
            LOG.warn("Error: Failed to start workflow {} with error : ", workflowName);
            throw ex;
        }
    }

    /**
     * This method executes a workflow with some metadata onto a payload.
     * The only thing different from above function is that it logs in with service user and
     * executes the workflow.
     */
    public void startWorkflowWithServiceUser(final String payloadPath, final String workflowName, final Map<String, Object> metadata) throws WorkflowException {
        // The service-user session is closed when the try block ends, including after a workflow
        // failure.
        try(final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            final Session serviceSession = loggedInState.getSession();
            startWorkflow(serviceSession, payloadPath, workflowName, metadata);
        } catch (RepositoryException e) {
            LOG.warn("Can not initalize the startWorkflowWithServiceUser {}", e.getMessage());
        }
    }

    protected void bindWorkflowService(WorkflowService service) {
        workflowService = service;
    }

    protected void unbindWorkflowService(WorkflowService service) {
        // Only clears the reference if it is the one being unbound, so a newer binding is not
        // lost.
        if (workflowService == service) {
            workflowService = null;
        }
    }

    protected void bindRepository(SlingRepository repo) {
        repository = repo;
    }

    protected void unbindRepository(SlingRepository repo) {
        if (repository == repo) {
            repository = null;
        }
    }
}
