package com.adobe.fmdita.uuid;

import javax.jcr.Session;

/** Finds the UUID a path already has, or null. */
public interface UuidRetriever {

	/**
	 * Null means no UUID is recorded yet; getUUIDAndStore then creates one.
	 */
	Reference retrieveUuid(String path, Session session) throws Exception;
}
