package com.adobe.fmdita.ditacore;

/**
 * A reference from a DITA element to another file, element or key: the attribute value and which
 * attribute it came from.
 */
public class Reference {

	/** The attribute a reference comes from. */
	public enum ReferenceType {
		/**
		 * DATA is file based: isKeyBased is false for it.
		 */
		HREF, CONREF, DATA, KEYREF, CONKEYREF
	}

	private final String value;
	private final ReferenceType type;
	private final boolean resolved;

	public Reference(String value, ReferenceType type) {
		this(value, type, false);
	}

	/** @param resolved for a key-based reference: whether value is the key's target rather than the key */
	public Reference(String value, ReferenceType type, boolean resolved) {
		this.value = value;
		this.type = type;
		this.resolved = resolved;
	}

	/** @return whether the reference names a key (keyref, conkeyref) rather than a file */
	public boolean isKeyBased() {
		return type == ReferenceType.KEYREF || type == ReferenceType.CONKEYREF;
	}

	public boolean isResolved() {
		return resolved;
	}

	public String getValue() {
		return value;
	}

	public ReferenceType getType() {
		return type;
	}

	/** @return the value without its fragment ("#..."), i.e. the file or key part */
	public String getResourcePath() {
		// "t.dita#topic/p" gives "t.dita"; a keyref such as "k/el" has no '#', so it is returned
		// whole.
		int hash = value.indexOf('#');
		return hash < 0 ? value : value.substring(0, hash);
	}

	/** @return whether the other reference has the same type and value */
	public boolean isRefEqual(Reference other) {
		// The resolved flag is ignored, and two null values count as equal.
		return other != null && type == other.type && java.util.Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
