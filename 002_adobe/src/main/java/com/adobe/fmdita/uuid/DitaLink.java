package com.adobe.fmdita.uuid;

import java.util.Objects;

/**
 * One linking element of a DITA document: its reference attributes and class. Kept as JSON in the
 * reference stores, as forward links of a document and as backward links of the targets.
 */
public class DitaLink {
	public Reference href;
	public Reference conref;
	public Reference conrefend;
	public Reference data;
	public String keyref;
	public String conkeyref;
	public String _class;
	private String scope;
	private String id;
	private String linktext;

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLinktext() {
		return linktext;
	}

	public void setLinktext(String linktext) {
		this.linktext = linktext;
	}

	/** The target of the link: href, else conref, else data. */
	public String getResourcePath() {
		// A link with both href and conref reports only the href target.
		Reference target = href != null ? href : conref != null ? conref : data;
		return target == null ? null : target.getResourcePath();
	}

	/** Same reference texts, keys and class. */
	public boolean isEqual(DitaLink other) {
		// Compares reference texts, not resolved paths; scope, id and linktext are not compared.
		return other != null && same(href, other.href) && same(conref, other.conref)
				&& same(conrefend, other.conrefend) && same(data, other.data)
				&& Objects.equals(keyref, other.keyref) && Objects.equals(conkeyref, other.conkeyref)
				&& Objects.equals(_class, other._class);
	}

	private static boolean same(Reference a, Reference b) {
		// Two null references are equal; null against non-null is not.
		return a == null ? b == null : b != null && Objects.equals(a.getString(), b.getString());
	}
}
