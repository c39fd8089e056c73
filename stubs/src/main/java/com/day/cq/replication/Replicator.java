// Stand-in for a host API (replication API: the replicator), written from this project's callers.
package com.day.cq.replication;

public interface Replicator {
}
