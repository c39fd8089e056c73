package com.adobe.aem.guides.folderprofile.config;

import java.io.InputStream;

/**
 * Stores a folder profile config file: the editor config package's upload.
 */
public class Upload extends com.adobe.fmdita.xmleditor.config.Upload {

	/**
	 * Only passes the name, MIME type and stream to the parent constructor.
	 */
	public Upload(String fileName, String mimeType, InputStream inFile) {
		super(fileName, mimeType, inFile);
	}
}
