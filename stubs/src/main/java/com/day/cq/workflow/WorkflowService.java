// Stand-in for a host API (older workflow API: the workflow service), written from this project's callers.
package com.day.cq.workflow;

import javax.jcr.Session;

public interface WorkflowService {

    WorkflowSession getWorkflowSession(Session session);
}
