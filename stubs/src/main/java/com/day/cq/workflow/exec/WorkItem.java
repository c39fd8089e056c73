// Stand-in for a host API (older workflow API: the current step of a running workflow), written from this project's callers.
package com.day.cq.workflow.exec;

public interface WorkItem {

    Workflow getWorkflow();

    WorkflowData getWorkflowData();
}
