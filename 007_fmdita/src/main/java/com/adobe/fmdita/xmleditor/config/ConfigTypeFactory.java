/*
 * Maps a configuration type name to a new instance of the matching ConfigType implementation,
 * comparing names case-insensitively.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.publish.nativeaemsite.config.ComponentMappingConfig;

public class ConfigTypeFactory {
	/**
	 * Returns null for an unrecognised name, and a null name throws NullPointerException at the
	 * first comparison; for example, "content_fragment_mapping" gives a new
	 * ContentFragmentMappingConfig.
	 */
	public static ConfigType getConfigType(String type) {
		ConfigType configType = null;
		
		if(type.equalsIgnoreCase("XML_EDITOR_UI_CONFIG")) {
			configType = new XmlEditorUIConfig();
		} else if(type.equalsIgnoreCase("XML_EDITOR_CSS_CONFIG")) {
			configType = new XMLEditorCssConfig();
		} else if(type.equalsIgnoreCase("XML_EDITOR_SNIPPETS")) {
			configType = new XmlEditorSnippets();
		} else if(type.equalsIgnoreCase("XML_EDITOR_LABELS_CONFIG")) {
			configType = new XmlEditorLabelsConfig();
		} else if(type.equalsIgnoreCase("XML_EDITOR_ROOT_MAP")) {
			configType = new XMLEditorRootMap();
		} else if(type.equalsIgnoreCase("CONTENT_FRAGMENT_MAPPING")) {
			configType = new ContentFragmentMappingConfig();
		} else if(type.equalsIgnoreCase("EXPERIENCE_FRAGMENT_MAPPING")) {
			configType = new ExperienceFragmentMappingConfig();
		} else if(type.equalsIgnoreCase("NATIVE_AEMSITE_COMPONENT_MAPPING")) {
			configType = new ComponentMappingConfig();
		}
		
		return configType;
	}

}
