package com.adobe.fmdita.dita.serialization;

import java.util.List;

/**
 * A named list of attributes whose values a rule keeps; the id "all-attrs" stands for every
 * attribute.
 */
public class AttributeSet {

	private final String id;
	/**
	 * Empty for "all-attrs", so test the id rather than the list.
	 */
	private final List<String> attrNames;

	public AttributeSet(String id, List<String> attrNames) {
		this.id = id;
		this.attrNames = attrNames;
	}

	public String getId() {
		return id;
	}

	public List<String> getAttrNames() {
		return attrNames;
	}
}
