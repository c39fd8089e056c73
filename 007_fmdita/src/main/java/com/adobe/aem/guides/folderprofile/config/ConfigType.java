package com.adobe.aem.guides.folderprofile.config;

/**
 * A kind of editor configuration kept in a folder profile: the members are those of the editor's
 * own config type (setValues, upload, validateConfig), which this one joins.
 */
public interface ConfigType extends com.adobe.fmdita.xmleditor.config.ConfigType {
}
