package com.adobe.guides.core.dto;

import java.util.List;

/**
 * Metadata of a file sent to a renderer: the file, its GUID name when files are flattened, and its properties.
 */
public class DitaMetadataDto {

	private String fileName;
	/**
	 * Stays null unless set, for example when files keep their own names.
	 */
	private String fileGuid;
	private List<DitaMetadataPropertyDto> metadataProperties;

	public String getFileName() {
		return fileName;
	}

	public DitaMetadataDto setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getFileGuid() {
		return fileGuid;
	}

	public DitaMetadataDto setFileGuid(String fileGuid) {
		this.fileGuid = fileGuid;
		return this;
	}

	public List<DitaMetadataPropertyDto> getMetadataProperties() {
		return metadataProperties;
	}

	/**
	 * The list is stored as given and is null until set. Setters return this for chaining.
	 */
	public DitaMetadataDto setMetadataProperties(List<DitaMetadataPropertyDto> metadataProperties) {
		this.metadataProperties = metadataProperties;
		return this;
	}
}
