package com.adobe.fmdita.output;

/**
 * Which published output a cross-map link to a topic points to: the topic, the map it was
 * published with and the preset (publish context).
 */
public class PublishReference {

	/**
	 * No setters, so the values are fixed once built. Gson writes these field names into the
	 * stored settings JSON.
	 */
	private String referenceID;
	private String mapID;
	private String contextID;

	public PublishReference(String referenceID, String mapID, String contextID) {
		this.referenceID = referenceID;
		this.mapID = mapID;
		this.contextID = contextID;
	}

	/** @return uuid of the referenced topic */
	public String getReferenceID() {
		return referenceID;
	}

	/** @return uuid of the map the topic's output belongs to */
	public String getMapID() {
		return mapID;
	}

	/** @return the preset of that output */
	public String getContextID() {
		return contextID;
	}
}
