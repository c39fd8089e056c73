/*
 * Decides whether post-processing applies to an asset path from two configured path lists.
 * activate reads the ignored and enabled lists through ConfigManagerUtil and trims each entry into
 * a set. isPostProcessingEnabledForPath then walks upward from the asset's parent, and the nearest
 * folder found in either set settles the answer.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = PostProcessPathFilter.class)
public class PostProcessPathFilter {

	private static final Logger LOG = LoggerFactory.getLogger(PostProcessPathFilter.class);

	@Reference
	ConfigManagerUtil cfgMgr;

	private Set<String> ignoredPathSet;
	private Set<String> enabledPathSet;

	public void setIgnoredPathSet(Set<String> ignoredPathSet) {
		this.ignoredPathSet = ignoredPathSet;
	}

	public void setEnabledPathSet(Set<String> enabledPathSet) {
		this.enabledPathSet = enabledPathSet;
	}

	@Activate
	public void activate() {
		if (cfgMgr != null) {


			// Duplicates collapse in the set; when cfgMgr is absent neither set is assigned here.
			setIgnoredPathSet(Arrays.stream(PropertiesUtil.toStringArray(cfgMgr.getConfig("ignored.post.processing.paths")))
							.parallel()
							.map(String::trim)
							.collect(Collectors.toSet()));
			setEnabledPathSet(Arrays
							.stream(PropertiesUtil.toStringArray(cfgMgr.getConfig("enabled.post.processing.paths")))
							.parallel()
							.map(String::trim)
							.collect(Collectors.toSet()));
			LOG.info("Ignored Paths: {}", ignoredPathSet);
			LOG.info("Enabled Paths: {}", enabledPathSet);
		}
	}

	boolean isIgnoredPostProcessingPaths(String path) {
		// Exact string match, so an entry with a trailing slash matches no path without one.
		return ignoredPathSet.contains(path);
	}

	boolean isEnabledPostProcessingForPath(String path) {
		if (enabledPathSet.isEmpty()) {
			return false;
		}
		return enabledPathSet.contains(path);
	}

	/**
	 * With no ignored paths everything is enabled. Otherwise, if getNodeParentPath returns the
	 * parent path, ignored {"/content/dam/a"} and enabled {"/content/dam/a/b"} make
	 * "/content/dam/a/b/t.dita" enabled, while "/content/dam/a/c/t.dita" climbs to the ignored
	 * "/content/dam/a" and is disabled.
	 */
	public boolean isPostProcessingEnabledForPath(String path) {
		if (ignoredPathSet.isEmpty()) {
			return true;
		}
		return recurseTillRootPath(PathUtils.getNodeParentPath(path));
	}

	private boolean recurseTillRootPath(String path) {
		// Ignored is checked before enabled, so a path in both sets counts as ignored; reaching an
		// empty parent without a match returns true.
		if (isIgnoredPostProcessingPaths(path)) {
			return false;
		}
		if (isEnabledPostProcessingForPath(path)) {
			return true;
		}
		String parentPath = PathUtils.getNodeParentPath(path);
		if (parentPath.isEmpty()) {
			return true;
		}
		return recurseTillRootPath(parentPath);
	}
}
