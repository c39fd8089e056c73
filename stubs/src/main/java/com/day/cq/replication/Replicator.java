// Stand-in for a host API (replication API: the replicator), written from this project's callers.
package com.day.cq.replication;

import javax.jcr.Session;

public interface Replicator {

    void replicate(Session session, ReplicationActionType type, String path) throws ReplicationException;

    void replicate(Session session, ReplicationActionType type, String path, ReplicationOptions options)
            throws ReplicationException;
}
