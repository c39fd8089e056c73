// Stand-in for a host API (replication API: replication log), written from this project's callers.
package com.day.cq.replication;

public interface ReplicationLog {

    enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
