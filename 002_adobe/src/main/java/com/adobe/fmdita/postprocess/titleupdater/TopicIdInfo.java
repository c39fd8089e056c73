package com.adobe.fmdita.postprocess.titleupdater;

/** The element name and text of an element with an id, for titles of link targets. */
public class TopicIdInfo {
	public final String elementName;
	public final String text;

	/**
	 * Both are kept as given, null included.
	 */
	public TopicIdInfo(String elementName, String text) {
		this.elementName = elementName;
		this.text = text;
	}
}
