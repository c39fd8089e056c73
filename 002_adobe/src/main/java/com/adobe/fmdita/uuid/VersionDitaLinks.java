package com.adobe.fmdita.uuid;

import java.util.HashMap;
import java.util.Map;

/** The links of each version of a document, by version name. */
public class VersionDitaLinks {
	/**
	 * Starts empty; being a HashMap, the versions keep no order.
	 */
	public Map<String, VersionDitaLink> map = new HashMap<>();
}
