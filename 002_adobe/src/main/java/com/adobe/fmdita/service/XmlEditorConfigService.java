package com.adobe.fmdita.service;

/**
 * Settings of the XML editor, by key.
 */
public interface XmlEditorConfigService {

	/** @return the configured value, or null when it is not set */
	Object getConfig(String key);
}
