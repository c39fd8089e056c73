package com.adobe.fmdita.xmleditor.dto;

/**
 * A map that refers to a file directly: its title, path and, where known, its UUID.
 */
public class ParentMap {

	private String title;
	private String path;
	private String uuid;

	/**
	 * With this constructor the UUID stays null.
	 */
	public ParentMap(String title, String path) {
		this.title = title;
		this.path = path;
	}

	public ParentMap(String title, String path, String uuid) {
		this(title, path);
		this.uuid = uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getUuid() {
		return uuid;
	}
}
