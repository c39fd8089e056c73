/*
 * Describes a JSON configuration of component mappings and decides whether a submitted JSON string
 * is acceptable. validate parses the string into an array of mapping DTOs and accepts it only when
 * the array is non-empty and every entry passes validateMapping. The other overrides return fixed
 * values: a type key, a display name, a default repository path, a file name and a JSON MIME type.
 */
package com.adobe.aem.guides.publish.nativeaemsite.config;

import com.adobe.aem.guides.folderprofile.config.BaseEditorConfig;
import com.adobe.aem.guides.folderprofile.config.ConfigType;
import com.adobe.aem.guides.publish.nativeaemsite.dto.ComponentMappingDto;
import com.adobe.aem.guides.utils.JsonUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentMappingConfig extends BaseEditorConfig implements ConfigType {

	private static final String DEFAULT_PATH = "/var/dxml/folderprofiles/config/componentMapping.json";
	public static final String FILENAME = "componentMapping.json";

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	private JsonUtils jsonUtils = JsonUtils.getInstance();

	@Override
	public String getType() {
		return "NATIVE_AEMSITE_COMPONENT_MAPPING";
	}

	@Override
	public String getName() {
		return "Component Mapping";
	}

	@Override
	public String getDefaultPath() {
		return DEFAULT_PATH;
	}

	@Override
	public boolean validate(String jsonString) {
		try {
			ComponentMappingDto[] mappings = jsonUtils.getObjectFromJsonString(jsonString, ComponentMappingDto[].class);
			if (mappings == null || mappings.length == 0) {
				return false;
			}

			for (ComponentMappingDto mapping : mappings) {
				boolean isValid = validateMapping(mapping);
				if (!isValid)
					return false;
			}
			return true;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	private boolean validateMapping(ComponentMappingDto componentMappingDto) {
		// An entry needs a non-blank name, a non-blank resource type and a non-empty attribute
		// list; the class value is not checked.
		if (StringUtils.isNotBlank(componentMappingDto.getName()) && 
				StringUtils.isNotBlank(componentMappingDto.getResourceType()) && 
				componentMappingDto.getAttributeMap() != null && 
				!componentMappingDto.getAttributeMap().isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public String getFileName() {
		return FILENAME;
	}

	@Override
	public String getMimeType() {
		return "application/json";
	}

	public String getPath() {
		return this.path;
	}

}
