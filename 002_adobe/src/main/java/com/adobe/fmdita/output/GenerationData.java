package com.adobe.fmdita.output;

/**
 * Where a topic was generated: the site page path and its title.
 */
public class GenerationData {

	/**
	 * All three values are fixed by the constructor; none is checked for null.
	 */
	private final String uuid;
	private final String sitePath;
	private final String siteTitle;

	public GenerationData(String uuid, String sitePath, String siteTitle) {
		this.uuid = uuid;
		this.sitePath = sitePath;
		this.siteTitle = siteTitle;
	}

	public String getUuid() {
		return uuid;
	}

	public String getSitePath() {
		return sitePath;
	}

	public String getSiteTitle() {
		return siteTitle;
	}
}
