/*
 * List of GuidesHtmlLogRegex entries looked up by name without regard to case; updateNumberByType
 * finds the first matching entry through getObjectByType and overwrites its count, doing nothing
 * when none matches.
 */
package com.adobe.aem.guides.service.logging;

import java.util.ArrayList;
import java.util.List;

public class GuidesHtmlLogRegexes {

	public List<GuidesHtmlLogRegex> regexes = null;

	public GuidesHtmlLogRegexes() {
		regexes = new ArrayList<GuidesHtmlLogRegex>();
	}
	
	public GuidesHtmlLogRegexes(List<GuidesHtmlLogRegex> regexes) {
		this.regexes = regexes;
	}
	
	/**
	 * Returns the index of the first entry whose name matches, or -1 when the list is null, empty
	 * or has no match; a null type throws once there is an entry to compare.
	 */
	public int getObjectByType(String type) {
		if (this.regexes != null && this.regexes.size() > 0) {
			for (int i = 0; i < this.regexes.size(); i++) {
				if (type.equalsIgnoreCase(this.regexes.get(i).name))
					return i;
			}
			return -1;
		}
		return -1;
	}
	
	public void updateNumberByType(String type, int num) {
		int index = getObjectByType(type);
		if (index >= 0) {
			regexes.get(index).num = num;
		}
	}


}
