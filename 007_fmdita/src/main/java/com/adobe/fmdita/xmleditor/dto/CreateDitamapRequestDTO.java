package com.adobe.fmdita.xmleditor.dto;

/**
 * Request to create a map: its file name and title, the parent folder, the map template to start
 * from, and the page to go to afterwards.
 */
public class CreateDitamapRequestDTO {

	/**
	 * name is the new map's file name and title its shown title. parent is the folder it goes in.
	 */
	private String name;
	private String title;
	private String parent;
	private String template;
	/**
	 * The page to go to afterwards. The response DTO has a field of the same name.
	 */
	private String redirectPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getRedirectPath() {
		return redirectPath;
	}

	public void setRedirectPath(String redirectPath) {
		this.redirectPath = redirectPath;
	}
}
