// Stand-in for a host API (replication API: callbacks during replication), written from this project's callers.
package com.day.cq.replication;

public interface ReplicationListener {
}
