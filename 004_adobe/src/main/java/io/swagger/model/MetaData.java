package io.swagger.model;

import java.util.List;

/**
 * Page metadata sent with a page request.
 */
public class MetaData {

	/**
	 * Null until set; there is no default list.
	 */
	private List<String> tags;

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}
