package com.adobe.fmdita.service;

import java.util.Map;

/**
 * Settings of the XML editor, by key.
 */
public interface XmlEditorConfigService {

	/** @return the configured value, or null when it is not set */
	Object getConfig(String key);

	/** @return the settings the editor's client may read */
	Map<String, Object> getValues();
}
