package com.adobe.fmdita.output.dto;

/**
 * A topic sent for rendering with its content: its repository path and its HTML.
 */
public class TopicsDTO {

	/**
	 * Both fields are null until they are set.
	 */
	private String path;
	private String content;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
