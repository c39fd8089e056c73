// Stand-in for a host API (older workflow API: a running workflow), written from this project's callers.
package com.day.cq.workflow.exec;

public interface Workflow {

    String getId();

    String getInitiator();

    WorkflowData getWorkflowData();
}
