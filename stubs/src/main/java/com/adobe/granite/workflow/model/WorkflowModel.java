// Stand-in for a host API (workflow API: a workflow model), written from this project's callers.
package com.adobe.granite.workflow.model;

public interface WorkflowModel {
}
