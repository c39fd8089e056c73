package com.adobe.fmdita.service;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

/**
 * Keeps the history nodes of generated outputs of a map.
 */
public interface OutputHistory {

	/** Creates the history node for a new output of the given map or topic. */
	NodeHolder generateOutputHistoryNode(String sourcePath, State state);

	/** @return metadata of the latest outputs of the map, at most the given number */
	Map<String, Object> readGeneratedOutputMetadata(String sourcePath, Session session, int outputHistoryLimit);

	/**
	 * Unlike the other methods, this one declares RepositoryException, so repository failures
	 * reach the caller.
	 */
	boolean removeOutputHistory(State state, NodeHolder mapParentNode, NodeHolder historyNode)
			throws RepositoryException;

	/** Removes the given map parent nodes that have no history left. */
	boolean checkAndRemoveMapParents(State state, List<NodeHolder> mapParentNodes) throws InterruptedException;
}
