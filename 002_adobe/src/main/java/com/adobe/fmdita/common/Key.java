/*
 * Stores a key's ditamap, href and content, gathering child key names into one comma-joined
 * string.
 */
package com.adobe.fmdita.common;

/**
 * Represents the simplified attributes of key in a ditamap.
 */
public class Key {
	String ditamap;
	String href;
	String content;
	String childKeys;

	public Key(String ditamap, String href, String content) {
		this.ditamap = ditamap;
		this.href = href;
		this.content = content;
		this.childKeys = "";
	}

	public void addChildKey(String key) {
		// The first child is stored bare, avoiding a leading comma.
		if (this.childKeys == null || this.childKeys.isEmpty())
			this.childKeys = key;
		else {
			this.childKeys = this.childKeys.concat(",").concat(key);
		}
	}
}
