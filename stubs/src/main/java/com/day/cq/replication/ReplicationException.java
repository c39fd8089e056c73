// Stand-in for a host API (replication API: replication failure), written from this project's callers.
package com.day.cq.replication;

public class ReplicationException extends Exception {

    public ReplicationException(String message) {
        super(message);
    }

    public ReplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReplicationException(Throwable cause) {
        super(cause);
    }
}
