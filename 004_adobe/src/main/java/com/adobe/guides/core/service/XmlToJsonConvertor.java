package com.adobe.guides.core.service;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns a DITA element into JSON: {"name": element name, "attributes": {...}, "children": [text or
 * element objects]}. File names in href and conref values, and in paths, are swapped through a map
 * of base names (GUID file names to resource names).
 */
public class XmlToJsonConvertor {

	private static final String[] LINK_ATTRIBUTES = { "href", "conref" };

	public JSONObject convertXMLDocumentToJson(Element element, Map<String, String> fileNameMapping) {
		JSONObject json = new JSONObject();
		json.put("name", element.getNodeName());
		JSONObject attributes = new JSONObject();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			String value = attr.getNodeValue();
			// Only href and conref values are remapped; other attributes are copied as they are.
			for (String link : LINK_ATTRIBUTES) {
				if (link.equals(attr.getNodeName())) {
					value = replaceGUIDFileName(value, fileNameMapping);
				}
			}
			attributes.put(attr.getNodeName(), value);
		}
		json.put("attributes", attributes);
		JSONArray children = new JSONArray();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.put(convertXMLDocumentToJson((Element) child, fileNameMapping));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Whitespace-only text is dropped and other text is kept untrimmed. Comments and
				// processing instructions never appear.
				if (!child.getNodeValue().trim().isEmpty()) {
					children.put(child.getNodeValue());
				}
			}
		}
		json.put("children", children);
		return json;
	}

	/**
	 * @return the path with its base name replaced by the mapped name, folder, extension and fragment
	 *         kept; unchanged when the map has no entry
	 */
	public String replaceGUIDFileName(String path, Map<String, String> fileNameMapping) {
		if (path == null || fileNameMapping == null) {
			return path;
		}
		// Splits at the first '#' so the fragment is never taken as part of the file name.
		int hash = path.indexOf('#');
		String file = hash < 0 ? path : path.substring(0, hash);
		String fragment = hash < 0 ? "" : path.substring(hash);
		String baseName = FilenameUtils.getBaseName(file);
		String mapped = fileNameMapping.get(baseName);
		// "sub/abc.dita#t1/p" with abc mapped to intro gives "sub/intro.dita#t1/p". A
		// fragment-only "#t1" has an empty base name and stays unchanged.
		if (mapped == null || baseName.isEmpty()) {
			return path;
		}
		String extension = FilenameUtils.getExtension(file);
		return FilenameUtils.getFullPath(file) + mapped + (extension.isEmpty() ? "" : "." + extension) + fragment;
	}
}
