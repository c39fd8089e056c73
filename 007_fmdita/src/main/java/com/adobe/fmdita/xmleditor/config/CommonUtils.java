/*
 * Reads the byte size and last-modified time of a repository file's jcr:content child, and checks
 * whether a string parses as a JSON object. Both repository helpers log at info level through
 * XmlEditorConfigManager.log on a RepositoryException, such as a missing node or property, and
 * then return 0.
 */
package com.adobe.fmdita.xmleditor.config;

import java.util.Calendar;
import java.util.Date;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	/** Get the Binary downloadable content size */
	public static long getBinarySizeInBytes(Session session, String filePath) {
		long size = 0;
		try {
			Node ntFileNode = session.getNode(filePath);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			// getLength reports the stored binary's length in bytes without reading the data into
			// memory.
			size = ntResourceNode.getProperty("jcr:data").getLength();
		} catch (RepositoryException e) {
			XmlEditorConfigManager.log.info("Error: in generating size of file on the path '{}'", filePath, e);
		}

		return size;
	}

	/** Get the 'last modified' timestamp of a given node */
	public static long getLastModifiedEpoch(Session session, String filePath) {
		long lastModified = 0;
		try {
			Node ntFileNode = session.getNode(filePath);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			Property modified = ntResourceNode.getProperty("jcr:lastModified");
			Calendar date = modified.getDate();
			Date modifiedDate = date.getTime();
			// The result is in milliseconds since the epoch, not seconds, because Date.getTime is
			// used.
			lastModified = modifiedDate.getTime();
		} catch (RepositoryException e) {
			XmlEditorConfigManager.log.info("Error: in retrieving last modified epoch of file on the path '{}'", filePath, e);
		}
		return lastModified;
	}

	/** Check if a string is a valid JSON string */
	public static boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			return false;
		} catch (Exception e) {
			XmlEditorConfigManager.log.info("Error: while testing validity of JSON", e);
		}
		return true;
	}
}
