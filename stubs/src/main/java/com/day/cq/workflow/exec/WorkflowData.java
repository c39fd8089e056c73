// Stand-in for a host API (older workflow API: the payload of a workflow), written from this project's callers.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowData {

    Object getPayload();

    String getPayloadType();

    MetaDataMap getMetaDataMap();
}
