package com.adobe.fmdita.xmleditor.metadata.dto;

/**
 * Carries the request path and type in, and the node's properties as JSON out.
 */
public class AssetMetaData {

	private String path;
	private String type;
	private String jsonMetaData;

	/**
	 * Sets path and type together. jsonMetaData is filled separately with the node's properties.
	 */
	public void setInstanceData(String path, String type) {
		this.path = path;
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public String getJsonMetaData() {
		return jsonMetaData;
	}

	public void setJsonMetaData(String jsonMetaData) {
		this.jsonMetaData = jsonMetaData;
	}
}
