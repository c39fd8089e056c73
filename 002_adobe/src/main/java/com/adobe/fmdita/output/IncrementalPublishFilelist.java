package com.adobe.fmdita.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Files chosen for a partial publish: topics, maps whose own content changed, and maps published in full.
 */
public class IncrementalPublishFilelist implements Serializable {

	/**
	 * A fixed value, so instances serialized earlier still deserialize after changes that stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private List<String> topics = new ArrayList<>();
	private List<String> maps = new ArrayList<>();
	private List<String> fullMaps = new ArrayList<>();

	public List<String> getTopics() {
		return topics;
	}

	public IncrementalPublishFilelist setTopics(List<String> topics) {
		// Keeps a copy, so later changes to the caller's list do not show here; null gives an
		// empty list.
		this.topics = topics == null ? new ArrayList<>() : new ArrayList<>(topics);
		return this;
	}

	/**
	 * The live list is returned. Maps and full maps have no setters, so they are filled only
	 * through these getters.
	 */
	public List<String> getMaps() {
		return maps;
	}

	public List<String> getFullMaps() {
		return fullMaps;
	}
}
