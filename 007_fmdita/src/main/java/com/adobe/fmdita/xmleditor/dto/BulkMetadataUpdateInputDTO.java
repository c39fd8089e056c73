/*
 * Holds a bulk metadata update request: a map path, file paths, tags to add and to delete, and a
 * document state, with setters that return the object for chaining.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.ArrayList;
import java.util.List;

public class BulkMetadataUpdateInputDTO {

	/**
	 * Defaults differ by field: the map path and docstate start as empty strings and both tag
	 * lists as empty lists, while filePaths starts null. A setter can still store null in any of
	 * them.
	 */
	private String mapPath = "";
	private List<String> filePaths;
	private List<String> tagsAdded = new ArrayList<>();
	private List<String> tagsDeleted = new ArrayList<>();
	private String docstate = "";

	public String getMapPath() {
		return mapPath;
	}

	public List<String> getFilePaths() {
		return filePaths;
	}

	public List<String> getTagsAdded() {
		return tagsAdded;
	}

	public List<String> getTagsDeleted() {
		return tagsDeleted;
	}

	public String getDocstate() {
		return docstate;
	}

	public BulkMetadataUpdateInputDTO setMapPath(String mapPath) {
		this.mapPath = mapPath;
		return this;
	}

	public BulkMetadataUpdateInputDTO setFilePaths(List<String> filePaths) {
		this.filePaths = filePaths;
		return this;
	}

	public BulkMetadataUpdateInputDTO setTagsAdded(List<String> tagsAdded) {
		this.tagsAdded = tagsAdded;
		return this;
	}

	public BulkMetadataUpdateInputDTO setTagsDeleted(List<String> tagsDeleted) {
		this.tagsDeleted = tagsDeleted;
		return this;
	}

	public BulkMetadataUpdateInputDTO setDocstate(String docstate) {
		this.docstate = docstate;
		return this;
	}
}
