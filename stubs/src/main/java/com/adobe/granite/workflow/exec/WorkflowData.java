// Stand-in for a host API (workflow API: the payload of a workflow), written from this project's callers.
package com.adobe.granite.workflow.exec;

import com.adobe.granite.workflow.metadata.MetaDataMap;

public interface WorkflowData {

    Object getPayload();

    String getPayloadType();

    MetaDataMap getMetaDataMap();
}
