/*
 * A mutable row for one topic, filled through setters with nothing derived; the strings and
 * parentMap stay null and isDirect stays false until set.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

/**
 * One topic of a map's topics report: its state, author, maps that refer to it directly and
 * whether the report's map refers to it directly.
 */
public class TopicsReportDTO {

	private String path;
	private String title;
	private String name;
	private String uuid;
	/**
	 * The state is a free string, and no fixed set of values is enforced.
	 */
	private String docstate;
	private String author;
	/**
	 * The ParentMap entries are held as passed, and the list is null rather than empty when it was
	 * never set.
	 */
	private List<ParentMap> parentMap;
	private boolean isDirect;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDocstate() {
		return docstate;
	}

	public void setDocstate(String docstate) {
		this.docstate = docstate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public List<ParentMap> getParentMap() {
		return parentMap;
	}

	public void setParentMap(List<ParentMap> parentMap) {
		this.parentMap = parentMap;
	}

	/**
	 * The get prefix on a boolean means bean-style readers name the property isDirect.
	 */
	public boolean getIsDirect() {
		return isDirect;
	}

	public void setIsDirect(boolean isDirect) {
		this.isDirect = isDirect;
	}
}
