// Stand-in for a host API (replication API: result of a replication), written from this project's callers.
package com.day.cq.replication;

public class ReplicationResult {

    private final boolean success;
    private final String message;

    public ReplicationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ReplicationResult{success=" + success + ", message=" + message + "}";
    }
}
