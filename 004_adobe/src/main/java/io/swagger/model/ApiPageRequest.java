/*
 * Wraps one Page as the request body; toString shows that page's own string form.
 */
package io.swagger.model;

/**
 * Body of a page request.
 */
public class ApiPageRequest {

	private Page page;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public String toString() {
		return "ApiPageRequest{page=" + page + "}";
	}
}
