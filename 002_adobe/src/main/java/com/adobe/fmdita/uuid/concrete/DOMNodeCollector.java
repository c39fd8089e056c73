/*
 * DOM visitor that appends every visited element, in visit order, to a list that getNodes returns
 * directly; source, encoding and versionPath are ignored, and the list keeps growing across
 * traversals.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMNodeCollector implements DOMVisitor {

	public List<Node> getNodes() {
		return nodes;
	}

	private final List<Node> nodes = new ArrayList<>();

	@Override
	public void visit(Element el, String wcPath, String enc) throws ApplicationException {
		visit(el, wcPath, enc, null);
	}

	@Override
	public void visit(final Element el, final String source, final String enc,String versionPath) throws ApplicationException {
		try {
			nodes.add(el);
		} catch (Exception ex) {
			throw new ApplicationException("Failed to visit using reference collector", ex);
		}
	}
}
