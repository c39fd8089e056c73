/*
 * Property-service variant for current working copies. Paths are used exactly as given, and the
 * injected title, map and topics-report services are handed out through the PropertiesService
 * overrides.
 */
package com.adobe.fmdita.xmleditor.assets.properties.services;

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

@Component(service = WorkingCopyPropertiesService.class)
public class WorkingCopyPropertiesService extends PropertiesService {

	private final Logger log = LoggerFactory.getLogger(WorkingCopyPropertiesService.class);

	@Reference
	TitleService titleService;

	@Reference
	MapUtilities mapUtilities;

	@Reference
	TopicsReportService topicsReportService;

	@Override
	public MapUtilities getMapUtilities() {
		return mapUtilities;
	}

	/**
	 * The version and session arguments are ignored here. The working copy lives at the asset path
	 * itself, unlike the versioned variant, which maps the path to a frozen node.
	 */
	@Override
	public String getPath(String path, String version, Session session) {
		return path;
	}

	/**
	 * A blank or null path yields "" rather than a bare "jcr:content" suffix.
	 */
	@Override
	public String getJCRPath(String path, Session session) {
		if (StringUtils.isNotBlank(path)) {
			return PathUtils.appendPath(path, "jcr:content");
		} else {
			return "";
		}
	}

	@Override
	public TitleService getTitleSerivce() {
		return this.titleService;
	}

	@Override
	public TopicsReportService getTopicsReportService() {
		return topicsReportService;
	}
}
