// Stand-in for a host API (replication API: callbacks during replication), written from this project's callers.
package com.day.cq.replication;

public interface ReplicationListener {

    void onStart(Agent agent, ReplicationAction action);

    void onMessage(ReplicationLog.Level level, String message);

    void onEnd(Agent agent, ReplicationAction action, ReplicationResult result);

    void onError(Agent agent, ReplicationAction action, Exception error);
}
