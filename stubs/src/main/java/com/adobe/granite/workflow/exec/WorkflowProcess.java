// Stand-in for a host API (workflow API: a process step), written from this project's callers.
package com.adobe.granite.workflow.exec;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {

    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
