/*
 * Holds one component mapping read from JSON; the JSON key "class" lands in clazz, and
 * attributeMap is a list of key-value maps.
 */
package com.adobe.aem.guides.publish.nativeaemsite.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class ComponentMappingDto {

	private String name;
	@JsonProperty("class")
	private String clazz;
	private String resourceType;
	private List<Map<String, Object>> attributeMap;
	
	public String getName() {
		return name;
	}
	public String getClazz() {
		return clazz;
	}
	public String getResourceType() {
		return resourceType;
	}
	public List<Map<String, Object>> getAttributeMap() {
		return attributeMap;
	}
	
}
