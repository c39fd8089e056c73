package io.swagger.model;

import com.adobe.dxml.common.response.ApiResponse;

/**
 * The component mapping settings, as JSON text.
 */
public class ApiComponentMapperResponse extends ApiResponse {

	/**
	 * Held as text; nothing here parses or checks it.
	 */
	private String config;

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
