/*
 * Loads element-to-component rules from an XML file in the repository and answers lookups by
 * element name or by class. parseFromRepositoryXML opens the file's binary and hands the document
 * to parse. parse turns each component element into a ComponentData with its attribute and text
 * rules and appends it to one shared list. A second parse appends rather than replaces, and the
 * lookups scan the list in document order, returning new lists.
 */
package com.adobe.fmdita.output.helpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adobe.guides.core.exception.ApplicationException;

/**
 * The element-to-component mapping read from an XML file in the repository:
 *
 * <pre>
 * &lt;componentmap&gt;
 *   &lt;component element="p" class="- topic/p " xpath="" path="fmdita/components/dita/p" type="composite|leaf"
 *       target="para|head" skip="false" flatten="false" preventancestorflattening="false" xmlprop=""
 *       attrprop="" outputclassflag="" wrapelement="" wrapclass=""&gt;
 *     &lt;attribute from="href" to="fileReference" value="" ispath="true" relation="source|target|none"/&gt;
 *     &lt;text name="text" target="." mode="keep|replace|append"/&gt;
 *   &lt;/component&gt;
 * &lt;/componentmap&gt;
 * </pre>
 */
public class DitaComponentMap {

	private final List<ComponentData> components = new ArrayList<>();

	public void parseFromRepositoryXML(String path, Session session) throws ApplicationException {
		try {
			Node file = session.getNode(path);
			// A file node keeps its bytes in a jcr:content child; a node without one is read
			// directly.
			Node content = file.hasNode("jcr:content") ? file.getNode("jcr:content") : file;
			try (InputStream in = content.getProperty("jcr:data").getBinary().getStream()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With secure processing and the doctype feature on, any document carrying a
				// DOCTYPE fails to parse and ends in the ApplicationException below.
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				parse(factory.newDocumentBuilder().parse(in));
			}
		} catch (Exception e) {
			// Every failure ends here wrapped with the path: missing node, unreadable binary,
			// malformed XML, or an unknown relation or mode value.
			throw new ApplicationException("Failed to read the element mapping " + path, e);
		}
	}

	private void parse(Document doc) {
		NodeList list = doc.getElementsByTagName("component");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			ComponentData data = new ComponentData();
			data.elementName = e.getAttribute("element").trim();
			data.className = e.getAttribute("class").trim();
			data.xPath = e.getAttribute("xpath").trim();
			data.path = e.getAttribute("path").trim();
			// Anything but "composite" in any case, including a missing attribute, gives LEAF;
			// target likewise gives Para unless it reads "head".
			data.type = "composite".equalsIgnoreCase(e.getAttribute("type").trim()) ? ElementType.COMPOSITE
					: ElementType.LEAF;
			data.pubType = "head".equalsIgnoreCase(e.getAttribute("target").trim()) ? ComponentData.PublishType.Head
					: ComponentData.PublishType.Para;
			// A missing attribute reads as "", so parseBoolean gives false; only "true" in any
			// case gives true.
			data.skip = Boolean.parseBoolean(e.getAttribute("skip").trim());
			data.flatten = Boolean.parseBoolean(e.getAttribute("flatten").trim());
			data.preventAncestorFlattening = Boolean.parseBoolean(e.getAttribute("preventancestorflattening").trim());
			data.xmlProperty = e.getAttribute("xmlprop").trim();
			data.attributeProperty = e.getAttribute("attrprop").trim();
			data.outputClassFlag = e.getAttribute("outputclassflag").trim();
			data.wrapElementProp = e.getAttribute("wrapelement").trim();
			data.wrapClassProp = e.getAttribute("wrapclass").trim();
			// Searches all descendants, not just direct children, so rules inside nested elements
			// are collected too.
			NodeList attrs = e.getElementsByTagName("attribute");
			for (int j = 0; j < attrs.getLength(); j++) {
				Element a = (Element) attrs.item(j);
				AttributeTranslationInfo info = new AttributeTranslationInfo();
				// from and value are kept untrimmed, unlike the other attributes.
				info.from = a.getAttribute("from");
				info.to = a.getAttribute("to").trim();
				info.value = a.getAttribute("value");
				info.isPath = Boolean.parseBoolean(a.getAttribute("ispath").trim());
				String relation = a.getAttribute("relation").trim().toUpperCase(Locale.ROOT);
				// valueOf accepts only none, source or target, in any case; anything else throws
				// and aborts the whole parse.
				info.pathRelation = relation.isEmpty() ? PathResolveRelation.NONE : PathResolveRelation.valueOf(relation);
				// A later rule with the same from replaces the earlier one but keeps its place in
				// the LinkedHashMap; text rules keyed by name below behave the same.
				data.attributeTranslationMap.put(info.from, info);
			}
			NodeList texts = e.getElementsByTagName("text");
			for (int j = 0; j < texts.getLength(); j++) {
				Element t = (Element) texts.item(j);
				TargetPropertiesInfo info = new TargetPropertiesInfo();
				info.name = t.getAttribute("name").trim();
				info.target = t.getAttribute("target").trim();
				String mode = t.getAttribute("mode").trim().toUpperCase(Locale.ROOT);
				info.mode = mode.isEmpty() ? PropertyMode.KEEP : PropertyMode.valueOf(mode);
				data.targetPropsMap.put(info.name, info);
			}
			components.add(data);
		}
	}

	/** @return a new list of the components mapped by this element name (class not given) */
	public List<ComponentData> getComponentByElementName(String name) {
		List<ComponentData> result = new ArrayList<>();
		for (ComponentData data : components) {
			// A component that names a class is never found by element name, even when its element
			// matches.
			if (data.className.isEmpty() && data.elementName.equals(name)) {
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * @param classValue the element's class without its leading sign, e.g. " topic/p concept/p "
	 * @return a new list of the components whose class tokens all appear in it, in order
	 */
	public List<ComponentData> getComponentByClass(String classValue) {
		List<ComponentData> result = new ArrayList<>();
		if (classValue == null) {
			return result;
		}
		// Trims and collapses whitespace, then pads with spaces: " topic/p   concept/p" becomes "
		// topic/p concept/p ".
		String tokens = " " + classValue.trim().replaceAll("\\s+", " ") + " ";
		for (ComponentData data : components) {
			if (data.className.isEmpty()) {
				continue;
			}
			String own = data.className;
			if (own.startsWith("-") || own.startsWith("+")) {
				// A rule written "- topic/p " loses its sign here and is trimmed to "topic/p"
				// next.
				own = own.substring(1);
			}
			own = own.trim().replaceAll("\\s+", " ");
			// Whole-token match: "topic/p" matches " topic/p concept/p " but not " topic/ph ";
			// several tokens must appear next to each other in the same order, and a rule that is
			// only a sign is skipped.
			if (!own.isEmpty() && tokens.contains(" " + own + " ")) {
				result.add(data);
			}
		}
		return result;
	}
}
