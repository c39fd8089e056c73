package com.adobe.fmdita.dita;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * DOM helpers for DITA elements.
 */
public class ElementUtil {

	private ElementUtil() {
	}

	/** @return the child nodes in order, without text nodes that hold only whitespace */
	public static List<Node> getChildrenFilterUselessWhiteSpace(Node node) {
		List<Node> children = new ArrayList<>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only text that is nothing but whitespace is dropped; comments and text with content
			// stay, untrimmed.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				continue;
			}
			children.add(child);
		}
		return children;
	}
}
