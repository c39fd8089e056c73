package com.adobe.fmdita.output;

/**
 * What regenerating a site does with pages that already exist. Stored by name ("fmdita-overwriteFiles").
 */
public enum PageOverwriteStrategy {
	/**
	 * Stored by name, so renaming a constant makes stored values fail to map.
	 */
	ReuseExisting, DeleteExisting, CreateRevision
}
