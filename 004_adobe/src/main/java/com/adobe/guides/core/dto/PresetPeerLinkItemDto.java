package com.adobe.guides.core.dto;

import java.util.Map;

/**
 * Where a peer link goes: the topic it links to (and the topic and xref it is written in), the map
 * and preset whose output it resolves to, and whether the latest output is used instead.
 */
public class PresetPeerLinkItemDto {

	/**
	 * sourceUUID and useLatest are not among the link attributes read below, so items built from a
	 * map keep null and false until they are set.
	 */
	private String xrefid;
	private String topicUUID;
	private String sourceUUID;
	private String mapUUID;
	private String preset;
	private String presetid;
	private boolean useLatest;
	private String version;

	/** Reads the data attributes that a published peer link carries. */
	public static PresetPeerLinkItemDto getObjectFromMap(Map<String, String> properties) {
		// Properties missing from the map leave their fields null; the map itself must not be
		// null.
		PresetPeerLinkItemDto item = new PresetPeerLinkItemDto();
		item.topicUUID = properties.get("data-uuid");
		item.mapUUID = properties.get("data-mapid");
		item.preset = properties.get("data-preset");
		item.presetid = properties.get("data-presetid");
		item.xrefid = properties.get("id");
		// Kept as the raw attribute text and not parsed into a flag.
		item.version = properties.get("data-v1crossmap");
		return item;
	}

	public String getXrefid() {
		return xrefid;
	}

	public void setXrefid(String xrefid) {
		this.xrefid = xrefid;
	}

	public String getTopicUUID() {
		return topicUUID;
	}

	public void setTopicUUID(String topicUUID) {
		this.topicUUID = topicUUID;
	}

	public String getSourceUUID() {
		return sourceUUID;
	}

	public void setSourceUUID(String sourceUUID) {
		this.sourceUUID = sourceUUID;
	}

	public String getMapUUID() {
		return mapUUID;
	}

	public void setMapUUID(String mapUUID) {
		this.mapUUID = mapUUID;
	}

	public String getPreset() {
		return preset;
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public String getPresetid() {
		return presetid;
	}

	public void setPresetid(String presetid) {
		this.presetid = presetid;
	}

	public boolean isUseLatest() {
		return useLatest;
	}

	public void setUseLatest(boolean useLatest) {
		this.useLatest = useLatest;
	}

	/** @return the link's versioned-output flag ("YES" for v1 cross-map links), or null */
	public String isVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
