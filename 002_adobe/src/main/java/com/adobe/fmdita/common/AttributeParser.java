package com.adobe.fmdita.common;

import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class AttributeParser {

	public AttributeParser() {

	}

	/**
	 * Parses the attributes(whitespace separated strings) as list of attributes and returns as comma separated string
	 * 
	 * @param values set of attributes string
	 * @return comma separated string
	 */
	public String parseAndGetAttributeList(Set<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// One space between each word.
			value = value.trim().replaceAll("\\s+", " ");
			String[] words = value.split(" ");
			for (String word : words) {
				sb.append(",");
				sb.append(StringEscapeUtils.escapeCsv(word));
			}
		}
		// Empty input gives an empty string; otherwise the leading comma added before the first
		// word is dropped.
		if (sb.length() == 0) {
			return "";
		}
		return sb.substring(1);
	}

}
