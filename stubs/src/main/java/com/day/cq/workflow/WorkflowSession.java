// Stand-in for a host API (older workflow API: the session of the workflow engine), written from this project's callers.
package com.day.cq.workflow;

import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import javax.jcr.Session;

public interface WorkflowSession {

    Session getSession();

    WorkflowModel getModel(String id) throws WorkflowException;

    WorkflowData newWorkflowData(String payloadType, Object payload);

    Workflow startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException;

    Workflow getWorkflow(String id) throws WorkflowException;
}
