package com.adobe.fmdita.folderprofiles.translation;

import java.util.Set;

/**
 * A named group of target languages of a folder profile.
 */
public class LanguageGroup {

	private String groupName;
	/**
	 * A set, so a code appears at most once per group. Null until set.
	 */
	private Set<String> languageCodes;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Set<String> getLanguageCodes() {
		return languageCodes;
	}

	public void setLanguageCodes(Set<String> languageCodes) {
		this.languageCodes = languageCodes;
	}
}
