/*
 * Carries the inputs for one import: a target path, an optional Reference, a content stream, its
 * MIME type, a Sling ResourceResolver, and the ignoreIfPresent, updateDocId and addTitle flags.
 * Every setter returns this, so calls can be chained, for example new
 * ImportServletDto().setPath(p).setMimeType(m).setInputStream(in). The object keeps the stream and
 * resolver by reference and never reads, opens or closes them.
 */
package com.adobe.fmdita.importutil;

import com.adobe.fmdita.uuid.Reference;

import java.io.InputStream;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * 
 * The class is having various setter/getter methods to hold data to be copied via DITA Importer
 *
 */
public class ImportServletDto {
	private String path;
	private Reference uuid;
	/**
	 * The stream is stored as given, and this class never reads from it or closes it.
	 */
	private InputStream is;
	private String mimeType;
	private ResourceResolver resolver;
	private boolean ignoreIfPresent;
	private boolean updateDocId = false;
	private boolean addTitle = false;
	/**
	 * Title starts as an empty string instead of null, so getTitle returns null only after
	 * setTitle(null).
	 */
	private String title = "";

	/**
	 * These assignments match the values Java would give these fields by default, so omitting them
	 * would change nothing.
	 */
	public ImportServletDto() {
		this.ignoreIfPresent = false;
		this.uuid = null;
	}

	public String getPath() {
		return path;
	}

	public ImportServletDto setPath(String path) {
		this.path = path;
		return this;
	}

	public Reference getUuid() {
		return uuid;
	}

	public ImportServletDto setUuid(Reference uuid) {
		this.uuid = uuid;
		return this;
	}

	public InputStream getInputStream() {
		return is;
	}

	public ImportServletDto setInputStream(InputStream is) {
		this.is = is;
		return this;
	}

	public String getMimeType() {
		return mimeType;
	}

	public ImportServletDto setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public ResourceResolver getResolver() {
		return resolver;
	}

	public ImportServletDto setResolver(ResourceResolver resolver) {
		this.resolver = resolver;
		return this;
	}

	public boolean isIgnoreIfPresent() {
		return ignoreIfPresent;
	}

	public ImportServletDto setIgnoreIfPresent(boolean ignoreIfPresent) {
		this.ignoreIfPresent = ignoreIfPresent;
		return this;
	}

	public boolean isUpdateDocId() {
		return updateDocId;
	}

	public ImportServletDto setUpdateDocId(boolean updateDocId) {
		this.updateDocId = updateDocId;
		return this;
	}

	public boolean isAddTitle() {
		return addTitle;
	}

	public ImportServletDto setAddTitle(boolean addTitle) {
		this.addTitle = addTitle;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public ImportServletDto setTitle(String title) {
		this.title = title;
		return this;
	}

}
