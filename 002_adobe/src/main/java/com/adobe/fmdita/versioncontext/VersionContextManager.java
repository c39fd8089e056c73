package com.adobe.fmdita.versioncontext;

/**
 * Keys of a version context: how a baseline picks the version of each referenced file (by
 * label, the latest, or automatically).
 */
public final class VersionContextManager {
	/**
	 * Read by TraversalVersionbyContext.pick, where LABEL is checked first, then LATEST, then
	 * PICK_AUTOMATICALLY.
	 */
	public static final String LABEL = "label";
	public static final String LATEST = "latest";
	public static final String PICK_AUTOMATICALLY = "pickAutomatically";

	private VersionContextManager() {
	}
}
