package com.adobe.fmdita.output.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mapping of a DITA element (by name, class or XPath) to a page component and how the element's
 * attributes, text and XML go into it.
 */
public class ComponentData {

	/** The part of the page the component goes to. */
	public enum PublishType {
		Head, Para
	}

	/**
	 * An empty string means not given. A component matches by element name only while className is
	 * empty.
	 */
	public String elementName = "";
	public String className = "";
	public String xPath = "";
	/** Resource type of the component. */
	public String path = "";
	/**
	 * The defaults LEAF and Para are also what the parser picks for a missing or unrecognized type
	 * or target.
	 */
	public ElementType type = ElementType.LEAF;
	public PublishType pubType = PublishType.Para;
	public boolean skip;
	public boolean flatten;
	public boolean preventAncestorFlattening;
	public String xmlProperty = "";
	public String attributeProperty = "";
	public String outputClassFlag = "";
	public String wrapElementProp = "";
	public String wrapClassProp = "";
	/**
	 * Keyed by the rule's from value, and by text name for targetPropsMap. Insertion order is
	 * kept, and a repeated key replaces the earlier rule.
	 */
	public Map<String, AttributeTranslationInfo> attributeTranslationMap = new LinkedHashMap<>();
	public Map<String, TargetPropertiesInfo> targetPropsMap = new LinkedHashMap<>();
}
