package com.adobe.fmdita.ditacore;

/**
 * A reference from a DITA element to another file, element or key: the attribute value and which
 * attribute it came from.
 */
public class Reference {

	/** The attribute a reference comes from. */
	public enum ReferenceType {
		HREF, CONREF, DATA, KEYREF, CONKEYREF
	}

	private final String value;
	private final ReferenceType type;

	public Reference(String value, ReferenceType type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public ReferenceType getType() {
		return type;
	}

	/** @return the value without its fragment ("#..."), i.e. the file or key part */
	public String getResourcePath() {
		int hash = value.indexOf('#');
		return hash < 0 ? value : value.substring(0, hash);
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
