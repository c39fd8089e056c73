package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

/**
 * Marks a session's saves as made by a workflow process, through the observation user data,
 * so that listeners and workflow launchers skip them; revert clears the mark.
 */
@Component(service = SessionUtils.class)
public class SessionUtils {

    /**
     * The exact string the skipping listeners compare against, so it must stay in step with them.
     */
    static final String WORKFLOW_USER_DATA = "changedByWorkflowProcess";

    public void updateSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        // The user data applies to every later save of this session until it is cleared, so pair
        // each update with a revert, e.g. in a finally block.
        session.getWorkspace().getObservationManager().setUserData(WORKFLOW_USER_DATA);
    }

    public void revertSessionToSaveAsWorkflowProcess(Session session) throws RepositoryException {
        session.getWorkspace().getObservationManager().setUserData(null);
    }

    public void updateResolverSessionToSaveAsWorkflowProcess(ResourceResolver resolver) throws RepositoryException {
        // A resolver not backed by a JCR session adapts to null, and the call then fails with
        // NullPointerException.
        updateSessionToSaveAsWorkflowProcess(resolver.adaptTo(Session.class));
    }

    public void revertResolverSessionToSaveAsWorkflowProcess(ResourceResolver resolver) throws RepositoryException {
        revertSessionToSaveAsWorkflowProcess(resolver.adaptTo(Session.class));
    }
}
