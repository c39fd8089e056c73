/*
 * Holds type, path and root map strings; with no setters, only code in the same package can assign
 * them.
 */
package com.adobe.fmdita.folderprofiles;

public class XmlEditorConfig {
	
	String type;
	String path;
	String rootMap;
	
	public String getType() {
		return type;
	}
	public String getPath() {
		return path;
	}
	public String getRootMap() {
		return rootMap;
	}
	
	
	
	

}
