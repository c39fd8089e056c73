package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

/**
 * The page a page request made or updated.
 */
public class ApiPageResponse extends ApiResponse {

	/**
	 * Null until set; no default page is made.
	 */
	private Page page;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
