package com.adobe.fmdita.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;

import com.google.gson.annotations.Expose;

/**
 * A map of a map collection with the presets to generate for it.
 */
public class MapCollectionEntry {

	static final String ENTRIES = "entries";

	@Expose
	private final String id;
	@Expose
	private final String source;
	@Expose
	private final String title;
	@Expose
	private final List<String> presets;

	public MapCollectionEntry(String id, String source, String title, List<String> presets) {
		this.id = id;
		this.source = source;
		this.title = title;
		// Copies the list, so later changes to the caller's list do not reach this entry.
		this.presets = new ArrayList<>(presets);
	}

	/**
	 * The node name becomes the id. A missing source or title reads as "", and missing presets
	 * read as an empty list.
	 */
	static MapCollectionEntry fromNode(Node node) throws RepositoryException {
		List<String> presets = new ArrayList<>();
		if (node.hasProperty("presets")) {
			for (Value v : node.getProperty("presets").getValues()) {
				presets.add(v.getString());
			}
		}
		return new MapCollectionEntry(node.getName(), JcrUtils.getStringProperty(node, "source", ""),
				JcrUtils.getStringProperty(node, "title", ""), presets);
	}

	public String getId() {
		return id;
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	/** @return the presets of the entry; changes are stored by {@link #save(Session, String)} */
	public List<String> getPresets() {
		// Returns the live list, not a copy, so edits made through it are written by the next
		// save.
		return presets;
	}

	/** Writes the entry below the collection at collectionPath; the caller saves the session. */
	public void save(Session session, String collectionPath) throws RepositoryException {
		// Creates the entries node and the entry node as nt:unstructured when they are missing.
		// Saving the same id again overwrites the same node.
		Node node = JcrUtils.getOrCreateByPath(collectionPath + "/" + ENTRIES + "/" + id, "nt:unstructured", session);
		node.setProperty("source", source);
		node.setProperty("title", title);
		// Always stored as a multi-valued property, even when the list is empty.
		node.setProperty("presets", presets.toArray(new String[0]));
	}

	@Override
	public String toString() {
		return id + ":" + source + Arrays.toString(presets.toArray());
	}
}
