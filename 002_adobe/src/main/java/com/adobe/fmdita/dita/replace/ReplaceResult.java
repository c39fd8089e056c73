package com.adobe.fmdita.dita.replace;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/** The errors of a replace over several files, by path. */
public class ReplaceResult {
	private final Map<String, String> results;

	public ReplaceResult(Map<String, String> results) {
		this.results = results;
	}

	/** One "path: error" line per file with an error; empty when none. */
	public String getErrorString() {
		StringBuilder sb = new StringBuilder();
		// A null map gives an empty string.
		if (results != null) {
			for (Map.Entry<String, String> e : results.entrySet()) {
				// Blank and "NOVERSION" (any case) are not errors. Lines follow the map's
				// iteration order.
				if (StringUtils.isNotBlank(e.getValue()) && !"NOVERSION".equalsIgnoreCase(e.getValue())) {
					sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
				}
			}
		}
		return sb.toString();
	}
}
