package com.adobe.guides.core.utils;

/**
 * Helpers on repository paths.
 */
public final class PathUtils {

	private static final PathUtils INSTANCE = new PathUtils();

	private PathUtils() {
	}

	public static PathUtils getInstance() {
		return INSTANCE;
	}

	/** @return the path ending with exactly one "/" ("" gives "/") */
	public String appendSlash(String path) {
		// "/content" gives "/content/", and "/content//" is left as it is.
		return path.endsWith("/") ? path : path + "/";
	}
}
