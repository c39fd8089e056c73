package com.adobe.fmdita.query.dto;

import java.util.List;

/**
 * Request body of the safe delete report: the paths of the assets to be deleted.
 */
public class DeleteAssetRequestDto {

	/**
	 * Null until set; the setter keeps the caller's list itself, not a copy.
	 */
	private List<String> items;

	public List<String> getItems() {
		return items;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}
}
