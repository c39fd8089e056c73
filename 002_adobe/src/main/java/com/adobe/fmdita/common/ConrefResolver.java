/*
 * Resolves a DITA conref value of the form file#id/id into the matching DOM element. The file part
 * is resolved against the referring file and loaded from the JCR session as a DitaDoc, then
 * queried with an XPath built from the id segments.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConrefResolver {

	Session session;

	public ConrefResolver(Session session) {
		this.session = session;
	}

	private static String conrefPathToXPath(String path) {
		String innerPath = path.substring(path.indexOf('#') + 1);
		String[] intermediatePaths = MiscUtils.split(innerPath, "/");
		String xPath = "";
		for (String intermediatePath : intermediatePaths) {
			xPath += "//*[@id='" + intermediatePath + "']";
		}
		return xPath;
	}

	public Node resolveConref(String nodeName, String value, String filePath) throws ApplicationException {
		try {
			if (value.indexOf("#") == -1) {
				return null;
			}
			String conrefFilePath = value.substring(0, value.indexOf("#"));
			// An empty file part, as in "#t1/p2", points back into the referring file itself.
			if (conrefFilePath.isEmpty()) {
				conrefFilePath = filePath;
			} else if (!conrefFilePath.startsWith("/")) {
				conrefFilePath = PathUtils.getAbsolutePath(filePath, conrefFilePath);
			}
			DitaDoc conrefDoc = getDitaDoc(session.getNode(conrefFilePath));
			String xpath = conrefPathToXPath(value);
			Node conrefNode = (Node) conrefDoc.query(xpath, XPathConstants.NODE);
			// No match, a non-element match, or an element whose name differs from nodeName all
			// yield null.
			if (!(conrefNode instanceof Element) || !nodeName.equals(conrefNode.getNodeName())) {
				return null;
			}
			return conrefNode;
		} catch (Exception e) {
			throw new ApplicationException("Failed to resolve conref", e);
		}
	}

	DitaDoc getDitaDoc(javax.jcr.Node node) throws ApplicationException {
		try {
			return new DitaDoc(node);
		} catch (Exception e) {
			throw new ApplicationException("Failed to get dita doc ", e);
		}
	}

}
