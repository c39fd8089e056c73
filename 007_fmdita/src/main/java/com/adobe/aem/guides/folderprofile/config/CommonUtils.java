package com.adobe.aem.guides.folderprofile.config;

/**
 * Helpers for folder profile config files (size, last modified, JSON check): those of the editor config package.
 */
public class CommonUtils extends com.adobe.fmdita.xmleditor.config.CommonUtils {
}
