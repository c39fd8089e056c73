/*
 * Response bean pairing an asset path with its ParentMap list; both are set through plain setters
 * and stay null until set.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

public class FetchAssetParentMapResponseDTO {
	private String path;
	private List<ParentMap> parentMaps;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<ParentMap> getParentMaps() {
		return parentMaps;
	}

	public void setParentMaps(List<ParentMap> parentMaps) {
		this.parentMaps = parentMaps;
	}
}
