/*
 * String constants shared by the editor config code: the JSON response content type, a
 * temporary-file suffix, the folder-profile root and storage folder names, the global profile
 * name, and the keys for each config type.
 */
package com.adobe.fmdita.xmleditor.config;

public class Constants {

	/**
	 * The charset is included so that responses setting this content type declare UTF-8.
	 */
	public static final String RESPONSE_TYPE_JSON = "application/json;charset=utf-8";
	public static final String TEMP_FILE_EXT = ".tmp";
	public static final String PROFILE_LOCATION = "/var/dxml/folderprofiles/";
	public static final String STORAGE_FOLDER = "XmlEditorConfigs";
	public static final String GLOBAL_PROFILE = "global-profile";
	public static final String XML_EDITOR_UI_CONFIG = "XML_EDITOR_UI_CONFIG";
	public static final String XML_EDITOR_CSS_CONFIG = "XML_EDITOR_CSS_CONFIG";
	public static final String XML_EDITOR_SNIPPETS = "XML_EDITOR_SNIPPETS";
	public static final String XML_EDITOR_LABELS_CONFIG = "XML_EDITOR_LABELS_CONFIG";
	public static final String XML_EDITOR_ROOT_MAP = "XML_EDITOR_ROOT_MAP";
}
