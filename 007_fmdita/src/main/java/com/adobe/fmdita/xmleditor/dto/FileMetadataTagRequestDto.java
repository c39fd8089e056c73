/*
 * A request holder in which filePath names the file and tags lists the tags to save; both stay
 * null until set and are stored as passed.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * Tags to save on a file.
 */
public class FileMetadataTagRequestDto {

	private String filePath;
	private List<String> tags;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}
