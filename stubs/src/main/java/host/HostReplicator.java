// The host stand-in's replicator: it commands no other machine, so it sends nothing; it records the activation
// state on the node (on its jcr:content when it has one) and tells the caller's listener, per agent chosen
// by the options' filter, that the action started and ended.
package host;

import com.day.cq.replication.Agent;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationException;
import com.day.cq.replication.ReplicationListener;
import com.day.cq.replication.ReplicationLog;
import com.day.cq.replication.ReplicationOptions;
import com.day.cq.replication.ReplicationResult;
import com.day.cq.replication.Replicator;
import java.util.Calendar;
import java.util.List;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HostReplicator implements Replicator {

    private static final Logger log = LoggerFactory.getLogger(HostReplicator.class);

    /** The host's agents; without a filter only the default one ("publish") is used. */
    private static final List<Agent> AGENTS = List.of(() -> "publish", () -> "preview");

    @Override
    public void replicate(Session session, ReplicationActionType type, String path) throws ReplicationException {
        replicate(session, type, path, null);
    }

    @Override
    public void replicate(Session session, ReplicationActionType type, String path, ReplicationOptions options)
            throws ReplicationException {
        try {
            if (!session.nodeExists(path)) {
                throw new ReplicationException("no node at " + path);
            }
            if (options == null || !options.isSuppressStatusUpdate()) {
                Node node = session.getNode(path);
                Node target = node.hasNode("jcr:content") ? node.getNode("jcr:content") : node;
                if (!target.isNodeType("nt:unstructured")) {
                    target.addMixin("cq:ReplicationStatus");
                }
                target.setProperty("cq:lastReplicated", Calendar.getInstance());
                target.setProperty("cq:lastReplicatedBy", session.getUserID());
                // Every action type other than ACTIVATE is recorded as Delete, so a deactivation
                // also reads Delete here, where AEM's replicator records Deactivate.
                target.setProperty("cq:lastReplicationAction", type == ReplicationActionType.ACTIVATE ? "Activate" : "Delete");
                session.save();
            }
        } catch (RepositoryException e) {
            throw new ReplicationException("replication of " + path + " failed: " + e.getMessage(), e);
        }
        log.info("{} of {} recorded (nothing sent)", type, path);
        ReplicationListener listener = options == null ? null : options.getListener();
        ReplicationAction action = new ReplicationAction(type, path);
        for (Agent agent : AGENTS) {
            boolean included = options != null && options.getFilter() != null ? options.getFilter().isIncluded(agent)
                    : "publish".equals(agent.getId());
            if (included && listener != null) {
                listener.onStart(agent, action);
                listener.onMessage(ReplicationLog.Level.INFO, type + " of " + path + " recorded; the host sends nothing");
                // Each chosen agent always reports success, because nothing is sent that could
                // fail.
                listener.onEnd(agent, action, new ReplicationResult(true, "recorded"));
            }
        }
    }
}
