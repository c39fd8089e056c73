package com.adobe.fmdita.dita.replace;

/** Where a search looks: the files below a folder (PATH) or the files a map refers to (MAP). */
public enum FinderType {
	/**
	 * Finder treats anything but MAP, null included, as PATH.
	 */
	PATH,
	MAP
}
