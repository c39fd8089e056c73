/*
 * Placeholder tokens in ${name} form, each matching the token regex in ResolverRegistry.resolve,
 * so each can serve as a registry key whose resolver replaces it in a string.
 */
package com.adobe.fmdita.patternresolver;

	public class Patterns {
	 public static final String MAP_PARENT_PATH = "${map_parentpath}";
	    
	    public static final String MAP_FILENAME = "${map_filename}";
	    public static final String MAP_TITLE = "${map_title}";
	    public static final String SYSTEM_DATE = "${system_date}";
	    public static final String SYSTEM_TIME = "${system_time}";
	    
	    public static final String LANGUAGE_CODE = "${language_code}";
	    public static final String PATH_AFTER_LANGFOLDER = "${path_after_langfolder}";
	    public static final String PRESET_NAME = "${preset_name}";
}
