package com.adobe.fmdita.dita.serialization;

/**
 * What to keep of the nodes an XPath selects: their text (textFlag) and the attributes of an
 * attribute set, filed under the field name (or the element's name when it has none).
 */
public class SerializationRule {

	private final String xPath;
	/**
	 * Null means the element's name is used.
	 */
	private final String fieldName;
	private final boolean textFlag;
	/**
	 * Null means no attributes are kept.
	 */
	private final AttributeSet attributeSet;

	public SerializationRule(String xPath, String fieldName, boolean textFlag, AttributeSet attributeSet) {
		this.xPath = xPath;
		this.fieldName = fieldName;
		this.textFlag = textFlag;
		this.attributeSet = attributeSet;
	}

	public String getxPath() {
		return xPath;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean getTextFlag() {
		return textFlag;
	}

	public AttributeSet getAttributeSet() {
		return attributeSet;
	}
}
