// Stand-in for a host API (replication API: options of a replication), written from this project's callers.
package com.day.cq.replication;

public class ReplicationOptions {
}
