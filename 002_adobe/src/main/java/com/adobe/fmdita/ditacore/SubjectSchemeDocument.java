/*
 * Reads the enumerationdef bindings of a subject scheme map through XPath queries on the parsed
 * map. Each binding becomes an EnumerationDef whose attribute, optional element and subject tree
 * come from its attributedef, elementdef and subjectdef children. A subjectdef that carries only a
 * keyref is replaced by the subjectdef whose keys list contains that key. The result is then
 * walked recursively into a SubjectDef tree.
 */
package com.adobe.fmdita.ditacore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.adobe.guides.core.exception.DitaException;

/**
 * A subject scheme map: the attribute value bindings (enumerationdef) it declares.
 */
public class SubjectSchemeDocument extends MapDocument {

	public SubjectSchemeDocument(Node node)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		super(node);
	}

	/**
	 * @throws DitaException when a binding refers to a subject key the scheme does not define
	 */
	public List<EnumerationDef> getEnumerationDefinitions() throws XPathExpressionException, DitaException {
		List<EnumerationDef> defs = new ArrayList<>();
		// The class token is matched with spaces on both sides, so only the whole token matches,
		// not a longer class name that shares its prefix.
		NodeList enumdefs = (NodeList) query("//*[contains(@class, ' subjectScheme/enumerationdef ')]", XPathConstants.NODESET);
		for (int i = 0; i < enumdefs.getLength(); i++) {
			Element enumdef = (Element) enumdefs.item(i);
			Element attributedef = child(enumdef, "subjectScheme/attributedef");
			Element subject = child(enumdef, "subjectScheme/subjectdef");
			// A binding without an attributedef or a subjectdef is skipped rather than reported.
			if (attributedef == null || subject == null) {
				continue;
			}
			EnumerationDef def = new EnumerationDef(attributedef.getAttribute("name"));
			Element elementdef = child(enumdef, "subjectScheme/elementdef");
			if (elementdef != null) {
				def.setElementName(elementdef.getAttribute("name"));
			}
			def.setSubjectDef(toSubjectDef(resolve(subject)));
			defs.add(def);
		}
		return defs;
	}

	/** A subjectdef that only refers to a key stands for the subjectdef defining that key. */
	private Element resolve(Element subject) throws XPathExpressionException, DitaException {
		String keyref = subject.getAttribute("keyref").trim();
		// A subjectdef with its own keys defines subjects itself, so its keyref is not followed.
		if (keyref.isEmpty() || !subject.getAttribute("keys").trim().isEmpty()) {
			return subject;
		}
		// Single quotes are removed from the key so it cannot close the quoted XPath literal.
		// Padding both the normalized keys and the key with spaces matches whole keys only: keyref
		// "os" matches keys="os linux" but not keys="osx".
		NodeList defs = (NodeList) query("//*[contains(@class, ' subjectScheme/subjectdef ') and contains(concat(' ', normalize-space(@keys), ' '), ' "
				+ keyref.replace("'", "") + " ')]", XPathConstants.NODESET);
		if (defs.getLength() == 0) {
			throw new DitaException("Subject key " + keyref + " is not defined in " + getDocPath());
		}
		// When several subjectdefs define the key, the first match in the returned node set is
		// used.
		return (Element) defs.item(0);
	}

	private SubjectDef toSubjectDef(Element subject) throws XPathExpressionException, DitaException {
		SubjectDef def = new SubjectDef(titleOf(subject));
		for (String key : subject.getAttribute("keys").trim().split("\\s+")) {
			if (!key.isEmpty()) {
				def.addValue(key);
			}
		}
		for (org.w3c.dom.Node n = subject.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && Utils.hasClass((Element) n, "subjectScheme/subjectdef")) {
				Element child = (Element) n;
				def.addChild(toSubjectDef(child.getAttribute("keys").trim().isEmpty() ? resolve(child) : child));
			}
		}
		return def;
	}

	private static String titleOf(Element subject) {
		Element topicmeta = child(subject, "map/topicmeta");
		Element navtitle = topicmeta == null ? null : child(topicmeta, "topic/navtitle");
		return navtitle != null ? navtitle.getTextContent().trim() : subject.getAttribute("navtitle").trim();
	}

	private static Element child(Element parent, String cls) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && Utils.hasClass((Element) n, cls)) {
				return (Element) n;
			}
		}
		return null;
	}
}
