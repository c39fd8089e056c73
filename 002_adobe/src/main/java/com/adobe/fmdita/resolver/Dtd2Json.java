/*
 * Loads a DTD from a resolved URI with the Xerces DTD loader and turns its element declarations
 * into JSON. getJSON opens the URI and lets the catalog resolver handle entity references. It then
 * passes the grammar to processElements, which walks declarations by index and calls
 * processAttributes for each one with that same index. Results collect in a HashSet of Element
 * keyed by namespace and name, so a repeated name keeps only its first entry, and Gson serializes
 * the set. It is registered as the SchemaUtil with type dtd2json, which Schema2Json picks for URIs
 * ending in "dtd".
 */
package com.adobe.fmdita.resolver;

import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.apache.xerces.util.SAXInputSource;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.osgi.service.component.annotations.Component;
import org.xml.sax.InputSource;

@Component(service = SchemaUtil.class, immediate = true, property = { "type=dtd2json" })
public class Dtd2Json implements SchemaUtil {
	// Created once in the constructor and used only to serialize the element set.
	Gson gson;

	public Dtd2Json() {
		gson = new Gson();
	}

	/*
	 * Generates the list of elements and their attributes in DTD grammar
	 */
	public String getJSON(String resolvedURI, XMLCatalogResolver resolver) throws ApplicationException, IOException {
		// Only URIs ending in "dtd" are loaded; null or any other URI ends in
		// ApplicationException, which the servlet reports as DTD_PATH_NOT_FOUND.
		if (resolvedURI != null && resolvedURI.endsWith("dtd")) {
			InputSource is = new InputSource(new URL(resolvedURI).openStream());
			// Setting the system id lets relative references inside the DTD resolve against the
			// DTD's own location.
			is.setSystemId(resolvedURI);
			XMLInputSource source = new SAXInputSource(is);
			XMLDTDLoader loader = new XMLDTDLoader();
			loader.setEntityResolver(resolver);
			DTDGrammar grammar = (DTDGrammar) loader.loadGrammar(source);
			HashSet<Element> processedElements = processElements(grammar);
			return gson.toJson(processedElements);
		} else {
			throw new ApplicationException("Invalid resolve URI for DTD.");
		}

	}

	/*
	 * Generates the elements and their content model (children)
	 */
	private HashSet<Element> processElements(DTDGrammar grammar) {
		XMLElementDecl elementDecl = new XMLElementDecl();
		HashSet<Element> globalSet = new HashSet<Element>();
		int elementDeclIndex = 0;
		// getElementDecl fills the one reused XMLElementDecl and returns false past the last
		// declaration. The post-increment leaves elementDeclIndex one past the current entry,
		// which is why the content spec lookup and processAttributes subtract one.
		while (grammar.getElementDecl(elementDeclIndex++, elementDecl)) {
			Element element;
			// Finds the last colon in the local part; when there is one, the raw name is split at
			// that position, e.g. with local and raw name both "m:topic" the prefix becomes "m"
			// and the local part "topic". Without a colon the prefix is cleared, so the element's
			// namespace is null.
			int lastIndex = elementDecl.name.localpart.lastIndexOf(":");
			if (lastIndex == -1) {
				elementDecl.name.prefix = null;
			} else {
				elementDecl.name.prefix = elementDecl.name.rawname.substring(0, lastIndex);
				elementDecl.name.localpart = elementDecl.name.rawname.substring(lastIndex + 1);
			}

			element = new Element(elementDecl.name.localpart, elementDecl.name.prefix);

			element.contentType = elementDecl.type;
			// EMPTY and ANY declarations carry no content model, so their particle is the empty
			// string; for the others a null content spec string becomes "(text)".
			if (elementDecl.type != XMLElementDecl.TYPE_EMPTY && elementDecl.type != XMLElementDecl.TYPE_ANY) {
				element.particle = grammar.getContentSpecAsString(elementDeclIndex - 1);
				if (element.particle == null) {
					element.particle = "(text)";
				}
			} else {
				element.particle = "";
			}

			// The index passed is one past the current declaration; processAttributes steps it
			// back.
			processAttributes(grammar, element, elementDeclIndex, globalSet);
			// HashSet.add leaves the set unchanged when an equal element, same namespace and name,
			// is already present.
			globalSet.add(element);
		}
		return globalSet;
	}

	/*
	 * Generate the attributes for every element.
	 */
	private void processAttributes(DTDGrammar grammar, Element element, int elementDeclIndex,
			HashSet<Element> globalSet) {
		// Turns the post-incremented loop index back into the current declaration's index.
		elementDeclIndex = elementDeclIndex - 1;
		if (elementDeclIndex == -1) {
			return;
		}
		// Attribute declarations form a chain per element: start at the first index and follow
		// next indexes until -1.
		int attributeDeclIndex = grammar.getFirstAttributeDeclIndex(elementDeclIndex);
		while (attributeDeclIndex != -1) {
			XMLAttributeDecl attributeDecl = new XMLAttributeDecl();
			if (grammar.getAttributeDecl(attributeDeclIndex, attributeDecl)) {
				XMLSimpleType simpleType = attributeDecl.simpleType;
				Attribute attribute = new Attribute(attributeDecl.name.localpart, simpleType.type,
						simpleType.defaultType, simpleType.defaultValue);
				// Enumerated values are copied only for enumeration types; other attributes keep
				// null.
				if (simpleType.type == XMLSimpleType.TYPE_ENUMERATION) {
					attribute.enumeration = simpleType.enumeration;
				}
				element.attributes.add(attribute);
			}
			attributeDeclIndex = grammar.getNextAttributeDeclIndex(attributeDeclIndex);
		}

	}

	// Serialized shape of one DTD element: contentType holds the Xerces declaration type code and
	// particle the content model text.
	static class Element {
		public String name;
		public String namespace;
		public String particle;
		public int type;
		public int contentType;
		public ArrayList<Attribute> attributes;

		Element(String name, String namespace) {
			this.name = name;
			this.contentType = -1;
			this.namespace = namespace;
			this.type = -1;
			this.particle = "";
			this.attributes = new ArrayList<Attribute>();
		}

		/**
		 * Hash and equality use namespace plus name, e.g. a null namespace and name "p" hash the
		 * string "null:p". equals casts its argument to Element.
		 */
		public int hashCode() {
			String prefixedName = namespace + ":" + name;
			return prefixedName.hashCode();
		}

		public boolean equals(Object obj) {
			Element eObj = (Element) obj;
			if (eObj.name.equals(name) && eObj.namespace.equals(namespace)) {
				return true;
			}
			return false;
		}
	}

	// type and defaultType are Xerces short codes copied as is; defaultValue may be null.
	static class Attribute {
		public String name;
		public short type;
		public short defaultType;
		public String defaultValue;
		public String enumeration[];

		Attribute(String name, short type, short defaultType, String defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultType = defaultType;
			this.defaultValue = defaultValue;
			enumeration = null;
		}
	}

}
