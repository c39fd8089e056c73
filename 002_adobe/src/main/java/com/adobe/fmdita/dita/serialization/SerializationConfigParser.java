/*
 * Turns the serialization config file into a SerializationConfig. It first gathers every
 * attributeset in the document by id. Then, for each rules group, it adds every rule below that
 * group once per listed extension and links each rule to its attribute set. Because sets are
 * gathered before rules, a rule may name a set declared after it.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.XMLSecureParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the serialization config file, e.g.
 * <pre>
 * &lt;serializationconfig&gt;
 *   &lt;attributeset id="meta"&gt;&lt;attribute&gt;audience&lt;/attribute&gt;&lt;/attributeset&gt;
 *   &lt;rules extensions="dita,xml"&gt;
 *     &lt;rule xpath="//keyword" fieldname="keyword" text="true" attributeset="meta"/&gt;
 *   &lt;/rules&gt;
 * &lt;/serializationconfig&gt;
 * </pre>
 * An attributeset of "all-attrs" needs no declaration.
 */
public class SerializationConfigParser {

	private static final String ALL_ATTRS = "all-attrs";

	/** @param configNode the config file (nt:file) */
	public SerializationConfig parse(Node configNode) throws RepositoryException, IOException {
		Document doc;
		try (InputStream in = configNode.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream()) {
			// Non-validating and without external DTD loading, so a DOCTYPE that names an
			// unavailable DTD still parses.
			doc = XMLSecureParser.getSecureParserNonValidating().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Unreadable serialization config " + configNode.getPath(), e);
		}
		Map<String, AttributeSet> sets = new HashMap<>();
		// Preset with no names. An attributeset declared with id all-attrs replaces it, since
		// later puts overwrite, and for the same reason the last of duplicate ids wins.
		sets.put(ALL_ATTRS, new AttributeSet(ALL_ATTRS, new ArrayList<>()));
		NodeList setElements = doc.getElementsByTagName("attributeset");
		for (int i = 0; i < setElements.getLength(); i++) {
			Element set = (Element) setElements.item(i);
			List<String> names = new ArrayList<>();
			NodeList attrs = set.getElementsByTagName("attribute");
			for (int j = 0; j < attrs.getLength(); j++) {
				names.add(attrs.item(j).getTextContent().trim());
			}
			sets.put(set.getAttribute("id"), new AttributeSet(set.getAttribute("id"), names));
		}
		SerializationConfig config = new SerializationConfig();
		NodeList ruleGroups = doc.getElementsByTagName("rules");
		for (int i = 0; i < ruleGroups.getLength(); i++) {
			Element group = (Element) ruleGroups.item(i);
			NodeList rules = group.getElementsByTagName("rule");
			// Extensions are split on commas and trimmed, so "dita, xml" gives dita and xml, each
			// with its own rule objects that share the attribute set. An empty attribute yields
			// only blanks, and the group's rules are then not registered.
			for (String ext : group.getAttribute("extensions").split(",")) {
				if (ext.trim().isEmpty()) {
					continue;
				}
				for (int j = 0; j < rules.getLength(); j++) {
					Element rule = (Element) rules.item(j);
					String setId = rule.getAttribute("attributeset");
					// An empty fieldname or attributeset becomes null, and an unknown set id also
					// gives null. Text is true only for "true" in any letter case.
					config.addRule(ext.trim(), new SerializationRule(rule.getAttribute("xpath"),
							rule.getAttribute("fieldname").isEmpty() ? null : rule.getAttribute("fieldname"),
							Boolean.parseBoolean(rule.getAttribute("text")), setId.isEmpty() ? null : sets.get(setId)));
				}
			}
		}
		return config;
	}
}
