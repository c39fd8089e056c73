// Stand-in for a host API (replication API: one replication action), written from this project's callers.
package com.day.cq.replication;

public class ReplicationAction {

    private final ReplicationActionType type;
    private final String path;

    public ReplicationAction(ReplicationActionType type, String path) {
        this.type = type;
        this.path = path;
    }

    public ReplicationActionType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
