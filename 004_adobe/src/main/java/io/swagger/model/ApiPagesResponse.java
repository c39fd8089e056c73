/*
 * Extends ApiResponse with a list of pages; the list is null until it is set.
 */
package io.swagger.model;

import java.util.List;

import com.adobe.dxml.common.response.ApiResponse;

/**
 * Pages found.
 */
public class ApiPagesResponse extends ApiResponse {

	private List<Page> pages;

	public List<Page> getPages() {
		return pages;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
