/*
 * Request parameter names, response field names for files that succeeded or failed, and name
 * patterns for DITA topic, XML and map files.
 */
package com.adobe.fmdita.xmleditor.constants;

public class EditorConstants {
	
	//	 Request Param Constants
	public static final String USER = "user";
	public static final String MAP_PATH = "mapPath";
	public static final String PATHS_LIST = "paths";
	public static final String TAGS_ADDED = "tagsAdded";
	public static final String TAGS_DELETED = "tagsDeleted";
	public static final String DOCSTATE = "docstate";
	public static final String JOB_ID = "jobID";

	//	 Response Params Constants
	public static final String SUCCESSFUL_FILES = "successfulFiles";
	public static final String FAILED_FILES = "failedFiles";

	 
	// Extension of file types
	public static final String DITA_EXTENSION = "*.dita";
	public static final String XML_EXTENSION = "*.xml";
	public static final String DITAMAP_EXTENSION = "*.ditamap";
	
}
