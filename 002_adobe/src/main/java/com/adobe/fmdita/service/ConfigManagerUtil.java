package com.adobe.fmdita.service;

import java.util.Arrays;
import java.util.Map;

import org.apache.jackrabbit.oak.commons.PropertiesUtil;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

import com.adobe.fmdita.common.ComponentBase;

/**
 * Holds the editable settings of the application (its OSGi configuration) and hands them out by key.
 * Callers give their own default when a key is not set; keys read without one get a default here.
 * getValues gives only the keys that callers read as a map.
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

	@Property(value = "2020")
	static final String FMPS_VERSION = "fmps.version";

	@Property(boolValue = true)
	static final String POSTPROCESS_ENABLE_LAUNCHERS = "postprocess.enablelaunchers";

	@Property(value = {}, cardinality = Integer.MAX_VALUE)
	static final String IGNORED_POST_PROCESSING_PATHS = "ignored.post.processing.paths";

	@Property(value = {}, cardinality = Integer.MAX_VALUE)
	static final String ENABLED_POST_PROCESSING_PATHS = "enabled.post.processing.paths";

	/**
	 * Replaced as a whole on each configuration; volatile, so readers see the new one without
	 * locking.
	 */
	private volatile ComponentBase base = new ComponentBase();

	/**
	 * Runs on activation and again on every configuration change.
	 */
	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		// Built aside and swapped in at the end, so readers never see a half-filled configuration.
		ComponentBase next = new ComponentBase();
		next.init(Arrays.asList(POSTPROCESS_ENABLE_LAUNCHERS, BLOCK_UNSAFE_DELETE));
		// properties may be null; then the path lists below are still set, as empty lists.
		if (properties != null) {
			properties.forEach(next::setValue);
		}
		// the path lists are declared with no value: absent, they are empty lists
		for (String key : Arrays.asList(IGNORED_POST_PROCESSING_PATHS, ENABLED_POST_PROCESSING_PATHS)) {
			next.setValue(key, PropertiesUtil.toStringArray(properties == null ? null : properties.get(key), new String[0]));
		}
		base = next;
	}

	/** @return the configured value of the key, or null when it is not set or empty */
	public Object getConfig(String key) {
		return base.getConfig(key);
	}

	public Map<String, Object> getValues() {
		return base.getValues();
	}
}
