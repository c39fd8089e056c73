package com.adobe.fmdita.xmleditor.dto;

/**
 * A file that an update went through on: its title, name and path.
 */
public class SuccessfulFilesDTO {

	/**
	 * Public as well as reachable through getters, so these fields can be read or written
	 * directly.
	 */
	public String title;
	public String fileName;
	public String filePath;

	public SuccessfulFilesDTO(String title, String fileName, String filePath) {
		this.title = title;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}
}
