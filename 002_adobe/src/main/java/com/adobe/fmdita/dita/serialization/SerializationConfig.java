package com.adobe.fmdita.dita.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The serialization rules of each file extension (lower case).
 */
public class SerializationConfig {

	private final Map<String, List<SerializationRule>> rules = new HashMap<>();

	/** @return the rules for the extension, or null when it has none */
	public List<SerializationRule> getRules(String extension) {
		// The key is not lower-cased here, so callers must pass lower case, e.g. "DITA" finds
		// nothing.
		return rules.get(extension);
	}

	public void addRule(String extension, SerializationRule rule) {
		// Rules are kept in the order they are added.
		rules.computeIfAbsent(extension.toLowerCase(), k -> new ArrayList<>()).add(rule);
	}
}
