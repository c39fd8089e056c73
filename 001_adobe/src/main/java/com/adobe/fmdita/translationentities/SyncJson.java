/*
 * Holds a source and version plus a list of destinations, which starts empty.
 */
package com.adobe.fmdita.translationentities;

import java.util.ArrayList;
import java.util.List;

public class SyncJson {
	public String source;
	public String version;
	public List<String> destinations = new ArrayList<>();
}
