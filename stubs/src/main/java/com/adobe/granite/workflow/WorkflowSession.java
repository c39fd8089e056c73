// Stand-in for a host API (workflow API: the session of the workflow engine), written from this project's callers.
package com.adobe.granite.workflow;

import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.model.WorkflowModel;
import org.apache.sling.api.adapter.Adaptable;

public interface WorkflowSession extends Adaptable {

    WorkflowModel getModel(String id) throws WorkflowException;

    WorkflowData newWorkflowData(String payloadType, Object payload);

    Workflow startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException;
}
