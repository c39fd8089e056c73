/*
 * A static switch shared by every instance gates the work. When it is on, each UUID stored on the
 * document's content is resolved to a map path, and that map's content gets the given time.
 * Nothing is saved here, so the caller's session must save.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.uuid.UuidUtils;

import java.time.ZonedDateTime;
import java.util.GregorianCalendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

/**
 * When enabled ("postprocessing.setmapsupdated"), marks the maps a document belongs to
 * (jcr:content/guidesParentMaps) as updated: jcr:content/contentLastModified.
 */
public class PostProcessTasks {
	private static volatile boolean shouldUpdateMaps = false;

	public static void setShouldUpdateMaps(Boolean value) {
		// Null and FALSE both turn the switch off.
		shouldUpdateMaps = Boolean.TRUE.equals(value);
	}

	public void setMapsUpdated(String path, Session session, ZonedDateTime time) throws RepositoryException {
		if (!shouldUpdateMaps || !session.nodeExists(path + "/jcr:content")) {
			return;
		}
		Node content = session.getNode(path + "/jcr:content");
		if (!content.hasProperty("guidesParentMaps")) {
			return;
		}
		for (Value v : content.getProperty("guidesParentMaps").getValues()) {
			String mapPath = UuidUtils.getPathFromUUID(v.getString(), session);
			if (mapPath != null && session.nodeExists(mapPath + "/jcr:content")) {
				// Maps whose UUID no longer resolves, or that have no content node, are skipped
				// silently.
				session.getNode(mapPath + "/jcr:content").setProperty("contentLastModified", GregorianCalendar.from(time));
			}
		}
	}
}
