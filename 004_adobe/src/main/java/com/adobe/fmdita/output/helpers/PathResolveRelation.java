package com.adobe.fmdita.output.helpers;

/** What a path attribute is resolved against: the source topic, the generated target, or nothing. */
public enum PathResolveRelation {
	/**
	 * Read from the relation attribute by name in any case. Empty gives NONE, and other text fails
	 * the parse.
	 */
	NONE, SOURCE, TARGET
}
