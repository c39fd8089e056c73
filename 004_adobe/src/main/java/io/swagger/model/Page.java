/*
 * Carries one page's location, template, title, body and tags. Most setters return the page so
 * calls can be chained, but setHtml, setMetaData and setTags return nothing and end a chain.
 */
package io.swagger.model;

import java.util.List;

import com.adobe.dxml.common.dto.Tag;

/**
 * A page to create or update: where (path and name), its template and title, and its body as HTML
 * or as components.
 */
public class Page {

	private String path;
	private String name;
	private String title;
	private String description;
	private String template;
	private String html;
	private List<Content> content;
	private MetaData metaData;
	private List<String> siblingOrder;
	/**
	 * Tags are held twice: as plain strings inside metaData and as Tag objects here.
	 */
	private List<Tag> tags;

	public String getPath() {
		return path;
	}

	public Page setPath(String path) {
		this.path = path;
		return this;
	}

	public String getName() {
		return name;
	}

	public Page setName(String name) {
		this.name = name;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public Page setTitle(String title) {
		this.title = title;
		return this;
	}

	public Page setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getTemplate() {
		return template;
	}

	public Page setTemplate(String template) {
		this.template = template;
		return this;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public List<Content> getContent() {
		return content;
	}

	/**
	 * html and content are separate fields; setting one does not clear the other.
	 */
	public Page setContent(List<Content> content) {
		this.content = content;
		return this;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public List<String> getSiblingOrder() {
		return siblingOrder;
	}

	public Page setSiblingOrder(List<String> siblingOrder) {
		this.siblingOrder = siblingOrder;
		return this;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	@Override
	public String toString() {
		// Title, description, body and tags are left out of this text.
		return "Page{path=" + path + ", name=" + name + ", template=" + template + "}";
	}
}
