/*
 * Copies a DOM element into plain fields by recursing through its children. Each child element
 * becomes a nested DitaElement. Text and CDATA children are joined and trimmed into text, and
 * other node kinds, such as comments, are skipped.
 */
package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A plain copy of an XML element: name, attributes, own text and child elements.
 */
public class DitaElement {

	public final String name;
	public final Map<String, String> attrs = new LinkedHashMap<>();
	public final String text;
	public final List<DitaElement> children = new ArrayList<>();

	public DitaElement(Element element) {
		this.name = element.getNodeName();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			attrs.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add(new DitaElement((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		// Trimming applies once to the joined text, so whitespace between child elements stays
		// inside: " a <b/> c " gives "a  c".
		this.text = sb.toString().trim();
	}
}
