/*
 * Checked exception holding the path being created, the other path already using the UUID, and
 * that UUID.
 */
package com.adobe.fmdita.uuid.concrete;

public class UUIDExistsException extends Exception {

	public String path;
	
	public String otherpath;
	
	public String uuid;
	
	public UUIDExistsException(String path,String otherpath,String uuid) {
		this.path = path;
		this.otherpath = otherpath;
		this.uuid = uuid;
	}

	
}
