/*
 * Carries the details of one replication or package event: affected root paths, action, user,
 * import mode, replication result, agent and activation target. Most setters return this so calls
 * can be chained, e.g. new ReplicateEventDto().setAction(a).addToRootPath(p).
 */
package com.adobe.fmdita.common;

import com.day.cq.replication.ReplicationResult;

import java.util.HashSet;
import java.util.Set;

import org.apache.jackrabbit.vault.fs.api.ImportMode;

/**
 * A wrapper class Event parameters
 */
public class ReplicateEventDto{
	
	/**
	 * A HashSet, so adding the same path twice keeps one entry and iteration order is not defined.
	 */
	private Set<String> rootPaths = new HashSet<String>();
	private String action;
	private String userId;
	private ImportMode importMode;
	private ReplicationResult replicationResult;
	private String agentID;
	private String activationTarget;
	
	public Set<String> getRootPaths() {
		if(rootPaths==null) {
			return new HashSet<String>();
		}
		// The live set is returned, so callers that change it change this object.
		return rootPaths;
	}
	
	
	public ReplicateEventDto addToRootPath(String currentPath) {
		this.rootPaths.add(currentPath);
		return this;
	}
	
	
	public String getAction() {
		return action;
	}
	public ReplicateEventDto setAction(String action) {
		this.action = action;
		return this;
	}
	public String getUserId() {
		return userId;
	}
	public ReplicateEventDto setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	public ImportMode getImportMode() {
		return importMode;
	}
	public ReplicateEventDto setImportMode(ImportMode importMode) {
		this.importMode = importMode;
		return this;
	}
	public ReplicationResult getReplicationResult() {
		return replicationResult;
	}
	public ReplicateEventDto setReplicationResult(ReplicationResult replicationResult) {
		this.replicationResult = replicationResult;
		return this;
	}
	public String getAgentID() {
		return agentID;
	}
	/**
	 * Unlike the other setters this one returns nothing, so it can only end a chain.
	 */
	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}
	public String getActivationTarget() {
		return activationTarget;
	}
	public ReplicateEventDto setActivationTarget(String activationTarget) {
		this.activationTarget = activationTarget;
		return this;
	}
	
}
