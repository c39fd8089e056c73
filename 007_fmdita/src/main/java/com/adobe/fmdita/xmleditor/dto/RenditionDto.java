package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * Renditions of an asset and the checksum of its original.
 */
public class RenditionDto {

	private List<String> renditions;
	/**
	 * Checksum of the asset's original, not of any rendition.
	 */
	private String checksum;

	public List<String> getRenditions() {
		return renditions;
	}

	public void setRenditions(List<String> renditions) {
		this.renditions = renditions;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
