// The host stand-in's workflow session, for both workflow APIs: reads models, makes workflow data, starts and looks
// up workflows through the host's workflow engine, on behalf of one repository session.
package host;

import java.util.Map;
import javax.jcr.Session;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.resource.api.JcrResourceConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostWorkflowSession implements com.day.cq.workflow.WorkflowSession, com.adobe.granite.workflow.WorkflowSession {

    private static final Logger log = LoggerFactory.getLogger(HostWorkflowSession.class);

    private final HostWorkflows engine;
    private final Session session;
    private ResourceResolver resolver;

    HostWorkflowSession(HostWorkflows engine, Session session, ResourceResolver resolver) {
        this.engine = engine;
        this.session = session;
        this.resolver = resolver;
    }

    @Override
    public Session getSession() {
        return session;
    }

    /** The model at that path, or null when there is none (both APIs' exceptions can't be thrown from here). */
    @Override
    public HostWorkflows.Model getModel(String id) {
        try {
            return engine.model(session, id);
        } catch (Exception e) {
            log.error("workflow model {} not readable", id, e);
            return null;
        }
    }

    @Override
    public HostWorkflows.Data newWorkflowData(String payloadType, Object payload) {
        return new HostWorkflows.Data(payloadType, payload);
    }

    @Override
    public com.day.cq.workflow.exec.Workflow startWorkflow(com.day.cq.workflow.model.WorkflowModel model,
            com.day.cq.workflow.exec.WorkflowData data) throws com.day.cq.workflow.WorkflowException {
        if (!(model instanceof HostWorkflows.Model) || !(data instanceof HostWorkflows.Data)) {
            throw new com.day.cq.workflow.WorkflowException("No workflow model or data: " + model);
        }
        return engine.start((HostWorkflows.Model) model, (HostWorkflows.Data) data, session.getUserID());
    }

    @Override
    public com.adobe.granite.workflow.exec.Workflow startWorkflow(com.adobe.granite.workflow.model.WorkflowModel model,
            com.adobe.granite.workflow.exec.WorkflowData data) throws com.adobe.granite.workflow.WorkflowException {
        if (!(model instanceof HostWorkflows.Model) || !(data instanceof HostWorkflows.Data)) {
            throw new com.adobe.granite.workflow.WorkflowException("No workflow model or data: " + model);
        }
        return engine.start((HostWorkflows.Model) model, (HostWorkflows.Data) data, session.getUserID());
    }

    @Override
    public com.day.cq.workflow.exec.Workflow getWorkflow(String id) throws com.day.cq.workflow.WorkflowException {
        HostWorkflows.Instance instance = engine.instance(id);
        if (instance == null) {
            throw new com.day.cq.workflow.WorkflowException("No workflow instance " + id);
        }
        return instance;
    }

    /** The session and, made on first need from it, a resource resolver. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T adaptTo(Class<T> type) {
        if (type == Session.class) {
            return (T) session;
        }
        if (type == ResourceResolver.class) {
            if (resolver == null) {
                try {
                    resolver = engine.resolverFactory().getResourceResolver(
                            Map.of(JcrResourceConstants.AUTHENTICATION_INFO_SESSION, session));
                } catch (Exception e) {
                    log.error("no resource resolver for the workflow session", e);
                }
            }
            return (T) resolver;
        }
        return null;
    }
}
