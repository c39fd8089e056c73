// Stand-in for a host API (replication API: kinds of replication), written from this project's callers.
package com.day.cq.replication;

/**
 * This stub has only ACTIVATE and DELETE; the host enum also has DEACTIVATE and TEST.
 */
public enum ReplicationActionType {
    ACTIVATE,
    DELETE
}
