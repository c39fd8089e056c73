// Stand-in for a host API (older workflow API: a workflow model), written from this project's callers.
package com.day.cq.workflow.model;

/**
 * Empty in this stub; the host interface has getId, getTitle and more.
 */
public interface WorkflowModel {
}
