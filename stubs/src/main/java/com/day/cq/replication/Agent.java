// Stand-in for a host API (replication API: a replication agent), written from this project's callers.
package com.day.cq.replication;

public interface Agent {

    String getId();
}
