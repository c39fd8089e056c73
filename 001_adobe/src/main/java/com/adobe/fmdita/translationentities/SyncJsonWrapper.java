/*
 * Groups sync entries and DITA map paths, both lists starting empty, with project title and path.
 */
package com.adobe.fmdita.translationentities;

import java.util.ArrayList;
import java.util.List;

public class SyncJsonWrapper {
	public List<SyncJson> syncJsons = new ArrayList<>();
	public List<String> ditaMaps = new ArrayList<>();
	public String projectTitle;
	public String projectPath;
}
