/*
 * Extends ApiResponse with a list of templates; the list stays null until setTemplates is called.
 */
package io.swagger.model;

import java.util.List;

import com.adobe.dxml.common.response.ApiResponse;

/**
 * Templates allowed under a path.
 */
public class ApiTemplateResponse extends ApiResponse {

	private List<Template> templates;

	public List<Template> getTemplates() {
		return templates;
	}

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}
}
