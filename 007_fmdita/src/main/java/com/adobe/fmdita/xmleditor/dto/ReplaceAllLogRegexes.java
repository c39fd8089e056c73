/*
 * Holds a list of ReplaceAllLogRegex entries. Lets a caller find one by name, ignoring case, and
 * set its count.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.ArrayList;
import java.util.List;

public class ReplaceAllLogRegexes {

	public List<ReplaceAllLogRegex> regexes;

	public ReplaceAllLogRegexes() {
		regexes = new ArrayList<ReplaceAllLogRegex>();
	}

	public ReplaceAllLogRegexes(List<ReplaceAllLogRegex> regexes) {
		this.regexes = regexes;
	}

	/**
	 * Returns the index of the first entry whose name matches, or -1 when the list is null, empty
	 * or has no match. A null type throws once the list is non-empty.
	 */
	public int getObjectByType(String type) {
		if (this.regexes != null && this.regexes.size() > 0) {
			for (int i = 0; i < this.regexes.size(); i++) {
				if (type.equalsIgnoreCase(this.regexes.get(i).name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Does nothing when no entry matches. When names repeat, only the first match is updated.
	 */
	public void updateNumberByType(String type, int num) {
		int index = this.getObjectByType(type);
		if (index >= 0) {
			this.regexes.get(index).num = num;
		}
	}
}
