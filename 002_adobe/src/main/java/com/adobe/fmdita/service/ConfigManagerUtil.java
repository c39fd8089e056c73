package com.adobe.fmdita.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Holds the editable settings of the application (its OSGi configuration) and hands them out by key.
 * Callers give their own default when a key is not set; keys read without one get a default here.
 */
@Component(metatype = true, immediate = true, label = "Configuration Manager")
@Service(ConfigManagerUtil.class)
public class ConfigManagerUtil {

	@Property(boolValue = true)
	static final String DITA_SERIALIZATION = "dita.serialization";

	@Property(value = "[^/:\\[\\]|*\"?<>%#]")
	static final String VALID_CHARACTERS = "valid.characters";

	@Property(value = "allow_unsafe_delete_for_all")
	static final String BLOCK_UNSAFE_DELETE = "block.unsafe.delete";

	@Property(boolValue = true)
	static final String POSTPROCESS_ENABLE_LAUNCHERS = "postprocess.enablelaunchers";

	@Property(value = {}, cardinality = Integer.MAX_VALUE)
	static final String IGNORED_POST_PROCESSING_PATHS = "ignored.post.processing.paths";

	@Property(value = {}, cardinality = Integer.MAX_VALUE)
	static final String ENABLED_POST_PROCESSING_PATHS = "enabled.post.processing.paths";

	private volatile Map<String, Object> values = Collections.emptyMap();

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		values = properties == null ? Collections.emptyMap()
				: Collections.unmodifiableMap(new HashMap<>(properties));
	}

	/** @return the configured value of the key, or null when it is not set */
	public Object getConfig(String key) {
		return values.get(key);
	}

	/** @return all configured values */
	public Map<String, Object> getValues() {
		return values;
	}
}
