package com.adobe.fmdita.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of the first title element directly under the root of a DITA file.
 */
public class TitleParser extends DefaultHandler {

	/**
	 * The root element is depth 1, so its direct children are depth 2.
	 */
	private int depth = 0;
	private int titleDepth = -1;
	private boolean done = false;
	private final StringBuilder title = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		depth++;
		// done keeps a second title under the root from adding to the first.
		if (!done && titleDepth < 0 && depth == 2 && "title".equals(qName)) {
			titleDepth = depth;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Elements nested in the title are at depth 3 and so do not end it.
		if (depth == titleDepth) {
			titleDepth = -1;
			done = true;
		}
		depth--;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text of markup nested in the title, e.g. ph, is collected too.
		if (titleDepth > 0) {
			title.append(ch, start, length);
		}
	}

	/** @return the title text, empty when the file has none */
	public String getTitle() {
		return title.toString().trim();
	}
}
