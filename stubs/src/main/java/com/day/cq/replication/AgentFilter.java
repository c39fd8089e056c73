// Stand-in for a host API (replication API: chooses agents), written from this project's callers.
package com.day.cq.replication;

public interface AgentFilter {

    boolean isIncluded(Agent agent);
}
