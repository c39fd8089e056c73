/*
 * SAX handler that fills the caller's map. Each mapelement collects output-to-rendition entries,
 * then merges them under its mimetype when the element ends.
 */
package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a rendition map file into mime type -> (output type -> rendition name), e.g.
 * {@code <renditionmap><mapelement><mimetype>image/png</mimetype>
 * <rendition output="AEMSITE">cq5dam.web.1280.1280.jpeg</rendition></mapelement></renditionmap>}.
 */
public class RenditionMapParser extends DefaultHandler {

	private final Map<String, HashMap<String, String>> map;
	private final StringBuilder text = new StringBuilder();
	private String mimetype;
	private String output;
	private HashMap<String, String> outputs;

	public RenditionMapParser(Map<String, HashMap<String, String>> map) {
		this.map = map;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Text is cleared at every start and end tag, so each value is only the text since the
		// last tag, such as the mimetype's own content.
		text.setLength(0);
		if ("mapelement".equals(qName)) {
			mimetype = null;
			outputs = new HashMap<>();
		} else if ("rendition".equals(qName)) {
			// An absent output attribute gives null, and that rendition is then skipped.
			output = attributes.getValue("output");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if ("mimetype".equals(qName)) {
			mimetype = value;
		} else if ("rendition".equals(qName) && outputs != null && output != null && !value.isEmpty()) {
			outputs.put(output, value);
		} else if ("mapelement".equals(qName) && mimetype != null && !mimetype.isEmpty()) {
			// Merging keeps earlier entries for a repeated mimetype, and a later mapelement
			// overwrites only the outputs it names. A mapelement without a mimetype is dropped.
			map.computeIfAbsent(mimetype, k -> new HashMap<>()).putAll(outputs);
			outputs = null;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
}
