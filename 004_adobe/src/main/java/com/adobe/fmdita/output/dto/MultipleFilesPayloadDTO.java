package com.adobe.fmdita.output.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Files rendered together into one PDF without a map: topics with their content, the repository files
 * they reference, and the table of contents.
 */
public class MultipleFilesPayloadDTO {

	/**
	 * Both lists start empty rather than null. The setters can still store null.
	 */
	private List<TopicsDTO> topics = new ArrayList<>();
	private List<String> references = new ArrayList<>();
	/**
	 * toc has no default and stays null until it is set.
	 */
	private String toc;

	public List<TopicsDTO> getTopics() {
		return topics;
	}

	public void setTopics(List<TopicsDTO> topics) {
		this.topics = topics;
	}

	public List<String> getReferences() {
		return references;
	}

	public void setReferences(List<String> references) {
		this.references = references;
	}

	public String getToc() {
		return toc;
	}

	public void setToc(String toc) {
		this.toc = toc;
	}
}
