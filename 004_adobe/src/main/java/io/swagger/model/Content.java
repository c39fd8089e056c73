/*
 * Holds a component's type and a property map that keeps insertion order.
 */
package io.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page component: its resource type and its properties.
 */
public class Content {

	private String type;
	private Map<String, Object> attrs = new LinkedHashMap<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, Object> attrs) {
		this.attrs = attrs;
	}

	/**
	 * Recreates the map if setAttrs set it to null, and returns this so puts can be chained.
	 */
	public Content putAttrsItem(String key, Object value) {
		if (attrs == null) {
			attrs = new LinkedHashMap<>();
		}
		attrs.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return "Content{type=" + type + ", attrs=" + attrs + "}";
	}
}
