package io.swagger.model;

/**
 * A page template and the kind of page it makes, told by its replacement token.
 */
public class Template {

	public enum TypeEnum {
		ARTICLE, SECTION, CATEGORY, HOMEPAGE, SEARCHPAGE, UNKNOWN
	}

	private String path;
	private String title;
	private String description;
	/**
	 * Null until set; UNKNOWN is a value of its own, not the default.
	 */
	private TypeEnum type;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public TypeEnum getType() {
		return type;
	}

	public void setType(TypeEnum type) {
		this.type = type;
	}
}
