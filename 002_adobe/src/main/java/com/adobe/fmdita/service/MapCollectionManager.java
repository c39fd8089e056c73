package com.adobe.fmdita.service;

import java.util.ArrayList;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Creates, reads and deletes map collections, kept below /var/dxml/mapcollections. Callers save
 * the session.
 */
@Component(immediate = true)
@Service(MapCollectionManager.class)
public class MapCollectionManager {

	static final String ROOT = "/var/dxml/mapcollections";

	/** @return the id of the new collection */
	public String createMapCollection(Session session, String title, String thumbnailPath) throws RepositoryException {
		// A random UUID gives the collection a node name that does not clash with existing ones.
		String id = UUID.randomUUID().toString();
		Node node = JcrUtils.getOrCreateByPath(ROOT + "/" + id, "nt:unstructured", session);
		node.setProperty("title", title);
		node.setProperty("thumbnail", thumbnailPath);
		return id;
	}

	public MapCollection getMapCollection(Session session, String collectionID) throws RepositoryException {
		// session.getNode throws PathNotFoundException when no collection has this id.
		return new MapCollection(session.getNode(ROOT + "/" + collectionID));
	}

	public void deleteMapCollection(Session session, String collectionID) throws RepositoryException {
		// Only marks the node as removed; nothing is gone until the caller saves.
		session.getNode(ROOT + "/" + collectionID).remove();
	}

	/** @return a new, not yet stored entry for the map with no presets */
	public MapCollectionEntry createMapCollectionEntry(String source, String title) {
		// Nothing is written until save is called on the entry with a collection path.
		return new MapCollectionEntry(UUID.randomUUID().toString(), source, title, new ArrayList<>());
	}
}
