package com.adobe.fmdita.service;

import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;

/**
 * Purges output history, on a schedule or on request.
 */
public interface OutputHistoryPurge {

	/** @return ids of the output jobs whose history was removed */
	List<String> purgeHistoryByIds(String mapId, List<String> outputJobIds) throws RepositoryException, LoginException;
}
