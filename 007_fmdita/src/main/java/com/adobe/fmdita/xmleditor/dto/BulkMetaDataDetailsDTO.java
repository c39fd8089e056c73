/*
 * A per-file holder filled field by field through setters, with nothing derived or checked, so the
 * strings stay null and the flags false until set.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * Metadata of one file of a map for bulk editing: state, tags, lock and whether the map refers to
 * it directly.
 */
public class BulkMetaDataDetailsDTO {

	private String uuid;
	private String path;
	private String type;
	private String title;
	private String name;
	/**
	 * The document state is kept as a free string, and no set of values is enforced here.
	 */
	private String docstate;
	/**
	 * The list is stored as passed, so it is shared with the caller, and it is null until set.
	 */
	private List<TagInfo> tags;
	private boolean checkedOut;
	private String checkedOutBy;
	/**
	 * This is kept separate from checkedOut, and no rule here ties the two flags together.
	 */
	private boolean editAllowed;
	private boolean isDirect;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocstate() {
		return docstate;
	}

	public void setDocstate(String docstate) {
		this.docstate = docstate;
	}

	public List<TagInfo> getTags() {
		return tags;
	}

	public void setTags(List<TagInfo> tags) {
		this.tags = tags;
	}

	public boolean isCheckedOut() {
		return checkedOut;
	}

	public void setCheckedOut(boolean checkedOut) {
		this.checkedOut = checkedOut;
	}

	public String getCheckedOutBy() {
		return checkedOutBy;
	}

	public void setCheckedOutBy(String checkedOutBy) {
		this.checkedOutBy = checkedOutBy;
	}

	public boolean isEditAllowed() {
		return editAllowed;
	}

	public void setEditAllowed(boolean editAllowed) {
		this.editAllowed = editAllowed;
	}

	/**
	 * The get prefix on a boolean means bean-style readers see the property as isDirect rather
	 * than direct.
	 */
	public boolean getIsDirect() {
		return isDirect;
	}

	public void setIsDirect(boolean isDirect) {
		this.isDirect = isDirect;
	}
}
