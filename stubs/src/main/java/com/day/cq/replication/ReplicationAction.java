// Stand-in for a host API (replication API: one replication action), written from this project's callers.
package com.day.cq.replication;

public class ReplicationAction {
}
