// Stand-in for a host API (workflow API: the current step of a running workflow), written from this project's callers.
package com.adobe.granite.workflow.exec;

public interface WorkItem {

    Workflow getWorkflow();

    WorkflowData getWorkflowData();
}
