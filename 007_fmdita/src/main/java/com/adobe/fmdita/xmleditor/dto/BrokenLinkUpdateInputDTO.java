/*
 * Holds the input for replacing a broken link: the source paths, the broken link with its type and
 * element, the replacement link and a map path. It is a serializable bean whose setters return the
 * object so calls can chain. Nothing validates or defaults the fields, so any value left unset
 * stays null.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.io.Serializable;
import java.util.List;

public class BrokenLinkUpdateInputDTO implements Serializable {

	private List<String> sourcePaths;
	private String brokenLink;
	private String brokenLinkType;
	private String brokenElement;
	private String fixedLink;
	private String mapPath;

	/**
	 * Leaves every field null for the chained setters to fill.
	 */
	public BrokenLinkUpdateInputDTO() {
	}

	public List<String> getSourcePaths() {
		return sourcePaths;
	}

	public String getBrokenElement() {
		return brokenElement;
	}

	public String getBrokenLink() {
		return brokenLink;
	}

	public String getBrokenLinkType() {
		return brokenLinkType;
	}

	public String getFixedLink() {
		return fixedLink;
	}

	public String getMapPath() {
		return mapPath;
	}

	public BrokenLinkUpdateInputDTO setSourcePaths(List<String> sourcePaths) {
		this.sourcePaths = sourcePaths;
		return this;
	}

	public BrokenLinkUpdateInputDTO setBrokenLink(String brokenLink) {
		this.brokenLink = brokenLink;
		return this;
	}

	public BrokenLinkUpdateInputDTO setBrokenLinkType(String brokenLinkType) {
		this.brokenLinkType = brokenLinkType;
		return this;
	}

	public BrokenLinkUpdateInputDTO setBrokenElement(String brokenElement) {
		this.brokenElement = brokenElement;
		return this;
	}

	public BrokenLinkUpdateInputDTO setFixedLink(String fixedLink) {
		this.fixedLink = fixedLink;
		return this;
	}

	public BrokenLinkUpdateInputDTO setMapPath(String mapPath) {
		this.mapPath = mapPath;
		return this;
	}
}
