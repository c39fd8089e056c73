/*
 * Property-service variant for versioned assets. It resolves an asset path plus a version label to
 * the path of the frozen node that holds that version, and it builds the jcr:content path beneath
 * a given path.
 */
package com.adobe.fmdita.xmleditor.assets.properties.services;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.xmleditor.services.TopicsReportService;
import com.adobe.guides.service.TitleService;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = VersionedPropertiesService.class)
public class VersionedPropertiesService extends PropertiesService {

	private static final Logger LOG = LoggerFactory.getLogger(VersionedPropertiesService.class);

	@Reference
	TopicsReportService topicsReportService;

	@Reference
	MapUtilities mapUtilities;

	@Override
	public MapUtilities getMapUtilities() {
		return this.mapUtilities;
	}

	/**
	 * Returns an empty string instead of throwing when the frozen-node lookup fails, so callers
	 * must treat "" as not found. The failure is only logged at warn level.
	 */
	@Override
	public String getPath(String path, String version, Session session) {
		try {
			return NodeUtils.getFrozenNodePathForVersion(path, version, session);
		} catch (Exception e) {
			LOG.warn("Error: failed to get frozen node for path {} ", path, e);
			return "";
		}
	}

	@Override
	public String getJCRPath(String path, Session session) {
		if (StringUtils.isNotBlank(path)) {
			return PathUtils.appendPath(path, "jcr:content");
		} else {
			return "";
		}
	}

	/**
	 * Returns null, so callers working through this variant get no title service.
	 */
	@Override
	public TitleService getTitleSerivce() {
		return null;
	}

	@Override
	public TopicsReportService getTopicsReportService() {
		return topicsReportService;
	}
}
