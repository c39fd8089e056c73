/*
 * Holds a preset's cross-map link settings in memory as a flag plus a map from topic uuid to
 * PublishReference. It moves them to and from the repository as one Gson JSON string.
 * getInstance(path, session) parses that string and falls back to empty settings. writeSettings
 * copies any mapper into a fresh instance, serialises it, creates the node if needed and saves.
 */
package com.adobe.fmdita.output;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Cross-map link settings kept as JSON in the "settings" property of a node.
 */
public class PublishReferenceMapperImpl implements PublishReferenceMapper {

	private static final Logger log = LoggerFactory.getLogger(PublishReferenceMapperImpl.class);
	private static final String SETTINGS_PROP = "settings";
	private static final Gson gson = new Gson();

	private boolean useLatestOutput;
	/**
	 * LinkedHashMap keeps insertion order, so getEntries and the written JSON list topics in the
	 * order they were set. A repeated uuid replaces the earlier reference but keeps its place.
	 */
	private Map<String, PublishReference> references = new LinkedHashMap<>();

	/** @return empty settings */
	public static PublishReferenceMapper getInstance() {
		return new PublishReferenceMapperImpl();
	}

	/** @return the settings stored at the path; empty settings when there are none or they can't be read */
	public static PublishReferenceMapper getInstance(String settingPath, Session session) {
		try {
			if (StringUtils.isNotBlank(settingPath) && session.nodeExists(settingPath)) {
				Node node = session.getNode(settingPath);
				if (node.hasProperty(SETTINGS_PROP)) {
					PublishReferenceMapperImpl mapper = gson.fromJson(node.getProperty(SETTINGS_PROP).getString(),
							PublishReferenceMapperImpl.class);
					if (mapper != null) {
						// Gson fills fields by reflection and leaves references null when the JSON
						// lacks that member. It is restored here so later get and set calls never
						// hit a null map.
						if (mapper.references == null) {
							mapper.references = new LinkedHashMap<>();
						}
						return mapper;
					}
				}
			}
		} catch (RepositoryException | JsonParseException e) {
			log.warn("Unable to read cross map settings at {}", settingPath, e);
		}
		return new PublishReferenceMapperImpl();
	}

	/** Stores the settings at the path. @return whether they were saved */
	public static boolean writeSettings(String path, PublishReferenceMapper mapper, Session session) {
		try {
			// Copying into a new instance lets any PublishReferenceMapper implementation be
			// written with this class's JSON field names.
			PublishReferenceMapperImpl data = new PublishReferenceMapperImpl();
			data.useLatestOutput = mapper.isUseLatestOutput();
			mapper.getEntries().forEach(e -> data.references.put(e.getKey(), e.getValue()));
			Node node = JcrUtils.getOrCreateByPath(path, "nt:unstructured", session);
			node.setProperty(SETTINGS_PROP, gson.toJson(data));
			session.save();
			return true;
		} catch (RepositoryException e) {
			log.warn("Unable to write cross map settings at {}", path, e);
			return false;
		}
	}

	@Override
	public boolean isUseLatestOutput() {
		return useLatestOutput;
	}

	@Override
	public void setUseLatestOutput(boolean useLatestOutput) {
		this.useLatestOutput = useLatestOutput;
	}

	@Override
	public PublishReference getReference(String topicUUID) {
		return references.get(topicUUID);
	}

	@Override
	public void setReference(String topicUUID, PublishReference reference) {
		references.put(topicUUID, reference);
	}

	@Override
	public Set<Map.Entry<String, PublishReference>> getEntries() {
		// Returns the backing map's live entry set, so removing an entry through it removes that
		// reference.
		return references.entrySet();
	}
}
