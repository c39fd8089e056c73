package com.adobe.fmdita.output;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Stores what topics were generated as, per map and publish context, and resolves it for links.
 */
public interface GenerationDataStore {

	/** Stores the data collected for the source map. @return whether it was stored */
	boolean commitData(String source, GenerationMapper mapper);

	/**
	 * Path of the topic as generated for one map and publish context.
	 */
	String resolvePath(Session session, String topicUUID, String mapID, String contextID) throws RepositoryException;

	/**
	 * The same lookup given only the topic uuid.
	 */
	String resolvePath(Session session, String topicUUID) throws RepositoryException;

	/**
	 * Title of the topic, looked up like resolvePath.
	 */
	String resolveTitle(Session session, String topicUUID, String mapID, String contextID) throws RepositoryException;

	String resolveTitle(Session session, String topicUUID) throws RepositoryException;
}
