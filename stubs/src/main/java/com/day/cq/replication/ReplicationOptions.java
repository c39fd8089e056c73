// Stand-in for a host API (replication API: options of a replication), written from this project's callers.
package com.day.cq.replication;

public class ReplicationOptions {

    private AgentFilter filter;
    private ReplicationListener listener;
    private boolean synchronous;
    private boolean suppressStatusUpdate;

    public void setFilter(AgentFilter filter) {
        this.filter = filter;
    }

    public AgentFilter getFilter() {
        return filter;
    }

    public void setListener(ReplicationListener listener) {
        this.listener = listener;
    }

    public ReplicationListener getListener() {
        return listener;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSuppressStatusUpdate(boolean suppressStatusUpdate) {
        this.suppressStatusUpdate = suppressStatusUpdate;
    }

    public boolean isSuppressStatusUpdate() {
        return suppressStatusUpdate;
    }
}
