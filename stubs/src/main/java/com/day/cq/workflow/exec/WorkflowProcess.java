// Stand-in for a host API (older workflow API: a process step), written from this project's callers.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {

    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
