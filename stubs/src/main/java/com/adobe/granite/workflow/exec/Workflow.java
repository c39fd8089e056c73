// Stand-in for a host API (workflow API: a running workflow), written from this project's callers.
package com.adobe.granite.workflow.exec;

public interface Workflow {

    String getId();

    String getInitiator();

    WorkflowData getWorkflowData();
}
