/*
 * Receives replication progress callbacks for a bulk publish, logs each one at debug level and
 * echoes it to an optional PrintWriter through CRXActivate.write. When an agent finishes, onEnd
 * stores the result and agent id in the shared ReplicateEventDto, asks CRXActivate to fire a
 * notification event with that DTO, and records the result per agent in a map that getResults
 * exposes. The writer, DTO and CRXActivate may each be null; each helper checks its own dependency
 * and does nothing when it is missing.
 */
package com.adobe.aem.guides.service.bulkactivation;

import com.adobe.fmdita.common.CRXActivate;
import com.adobe.fmdita.common.ReplicateEventDto;
import com.day.cq.replication.Agent;
import com.day.cq.replication.ReplicationAction;
import com.day.cq.replication.ReplicationListener;
import com.day.cq.replication.ReplicationLog;
import com.day.cq.replication.ReplicationResult;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationResultListener implements ReplicationListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationResultListener.class);
	private PrintWriter printWriter;
	private ReplicateEventDto replicateEventDto;
	private CRXActivate crxActivate;

	public ReplicationResultListener(PrintWriter printWriter, ReplicateEventDto replicateEventDto,
			CRXActivate crxActivate) {
		this.printWriter = printWriter;
		this.replicateEventDto = replicateEventDto;
		this.crxActivate = crxActivate;
	}

	/**
	 * Keyed by agent, so a second onEnd for the same agent replaces the earlier result; getResults
	 * returns this map itself, not a copy.
	 */
	private final Map<Agent, ReplicationResult> results = new HashMap<Agent, ReplicationResult>();

	public void writeContextMessage(String msg) {
		if (printWriter != null) {
			CRXActivate.write(printWriter, msg);
		}
	}

	public void setReplicationResultinDto(ReplicationResult result) {
		if (replicateEventDto != null) {
			replicateEventDto.setReplicationResult(result);
		}
	}

	public void setAgentIdInReplicationResultDto(String agentid) {
		if (replicateEventDto != null) {
			replicateEventDto.setAgentID(agentid);
		}
	}
	
	/**
	 * Fires with whatever DTO was passed to the constructor, which may be null even when
	 * crxActivate is set.
	 */
	public void triggerEventForReplication() {
		if (crxActivate != null) {
			crxActivate.triggerReplicationNotificationEvent(replicateEventDto);
		}
	}

	@Override
	public final void onStart(Agent agent, ReplicationAction replicationAction) {

		String msg = String.format("Guides BulkPublish Starting for Agent Id : %s", agent.getId());
		LOGGER.debug(msg);
		writeContextMessage(msg);
	}

	@Override
	public final void onMessage(ReplicationLog.Level level, String message) {
		String msg = String.format("Guides BulkPublish Received Message : %s", message);
		LOGGER.debug(msg);
		writeContextMessage(msg);
	}

	@Override
	public final void onEnd(Agent agent, ReplicationAction replicationAction, ReplicationResult result) {

		String msg = String.format(
				"Guides BulkPublish Finished for Agent Id: %s , Is Bulk publish success for Agent Id ? %b ,  Bulk publish result message: %s",
				agent.getId(), result.isSuccess(), result.getMessage());
		LOGGER.debug(msg);
		writeContextMessage(msg);
		msg = String.format("Bulk Activation is complete with result: %b, for Agent Id: %s, triggering complete event",
				result.isSuccess(), agent.getId());
		LOGGER.debug(msg);
		writeContextMessage(msg);
		// The DTO is filled before the event fires so the notification carries this agent's result
		// and id; since one DTO is shared, each agent's onEnd overwrites the previous agent's
		// values.
		setReplicationResultinDto(result);
		setAgentIdInReplicationResultDto(agent.getId());
		this.triggerEventForReplication();
		results.put(agent, result);
	}

	@Override
	public final void onError(Agent agent, ReplicationAction action, Exception error) {
		// Only reports the failure: nothing is recorded in results and no event fires, so an agent
		// that errors appears in getResults only if onEnd is also called for it.
		LOGGER.debug("Guides BulkPublish Received Error for Agent Id : {}" + " Error: ", agent.getId(), error);
		String msg = String.format("Guides BulkPublish Received Error for Agent Id: %s , Error %s message: ",
				agent.getId(), error.getMessage());
		writeContextMessage(msg);
	}

	public final Map<Agent, ReplicationResult> getResults() {
		return results;
	}
}
