/*
 * Mutable holder passed into AssetFileMetaDataService: callers set path and type, and the service
 * fills in size, MIME type, last-modified values and the content stream.
 */
package com.adobe.fmdita.xmleditor.metadata.dto;

import java.io.InputStream;

public class AssetFileMetaData {

	private String path;
	private String type;
	private int binarySize;
	/**
	 * Holds the node's jcr:mimeType value, not its JCR node type.
	 */
	private String nodeType;
	private String nodeLastModified;
	private String nodeLastModifiedBy;
	/**
	 * Opened from the node's binary by the service; nothing in this class closes it.
	 */
	private InputStream inputStream;

	/**
	 * Sets the two inputs the service reads; the other fields are outputs.
	 */
	public void setInstanceData(String path, String type) {
		setPath(path);
		setType(type);
	}

	public int getBinarySize() {
		return binarySize;
	}

	public void setBinarySize(int nodeSize) {
		this.binarySize = nodeSize;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeLastModified() {
		return nodeLastModified;
	}

	public void setNodeLastModified(String nodeLastModified) {
		this.nodeLastModified = nodeLastModified;
	}

	public String getNodeLastModifiedBy() {
		return nodeLastModifiedBy;
	}

	public void setNodeLastModifiedBy(String nodeLastModifiedBy) {
		this.nodeLastModifiedBy = nodeLastModifiedBy;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

}
