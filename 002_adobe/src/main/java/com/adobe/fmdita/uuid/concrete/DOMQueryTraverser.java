/*
 * Runs an XPath expression over a document and passes each matching element, with the document's
 * input encoding and an optional versionPath, to a DOMVisitor. By default it selects elements
 * carrying href, conref or conrefend, and elements with data whose class contains topic/object.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.guides.core.exception.ApplicationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMQueryTraverser {

	private final XPath xPathQuery;
	private String expression;

	public DOMQueryTraverser() {
		xPathQuery = XPathFactory.newInstance().newXPath();
		expression = "//*[@href or @conref or @conrefend]" //Not happening in case of conkeyref
				+ "|//*[@data and contains(@class,'topic/object')]";
	}

	public DOMQueryTraverser(String query) {
		this();
		expression = query;
	}

	public void traverse(Document doc, String wcPath, DOMVisitor v) throws ApplicationException {
		traverse(doc, wcPath, v, null);
	}
	
	public void traverse(Document doc, String wcPath, DOMVisitor v, String versionPath) throws ApplicationException {
		try {
			// reset clears state from an earlier evaluation so one instance can traverse several
			// documents; the expression is compiled anew on each call, so setExpression takes
			// effect on the next traverse.
			xPathQuery.reset();
			final NodeList refNodes = (NodeList) xPathQuery.compile(expression).evaluate(doc, XPathConstants.NODESET);
			for (int index = 0; index < refNodes.getLength(); index++) {
				final Element element = (Element) refNodes.item(index);
				v.visit(element, wcPath, doc.getInputEncoding(),versionPath);
			}
		} catch(Exception ex) {
			throw new ApplicationException("Failed to traverse using dom query traverser", ex);
		}
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
}
