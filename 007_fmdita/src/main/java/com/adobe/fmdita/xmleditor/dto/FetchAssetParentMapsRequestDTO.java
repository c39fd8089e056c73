package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * Assets (URL-encoded paths) whose parent maps are asked for.
 */
public class FetchAssetParentMapsRequestDTO {

	/**
	 * Each entry is a URL-encoded path, not a plain one.
	 */
	private List<String> assets;

	public List<String> getAssets() {
		return assets;
	}

	public void setAssets(List<String> assets) {
		this.assets = assets;
	}
}
