/*
 * Maps a PropertyServiceType to one of three injected PropertiesService components, so callers
 * choose a strategy by enum instead of referencing each implementation directly.
 */
package com.adobe.fmdita.xmleditor.assets.properties.services;

import com.adobe.fmdita.xmleditor.assets.properties.enums.PropertyServiceType;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = PropertyServiceFactory.class)
public class PropertyServiceFactory {

	private static final Logger LOG = LoggerFactory.getLogger(PropertyServiceFactory.class);

	@Reference
	VersionedPropertiesService versionedPropertiesService;

	@Reference
	WorkingCopyPropertiesService workingCopyPropertiesService;

	@Reference
	NodeWorkingCopyPropertiesService nodeWorkingCopyPropertiesService;

	/**
	 * ASSETS_VERSIONS and NODE_WORKING_COPY have their own cases. Every other value, including
	 * ASSETS_WORKING_COPY sent by the assets servlet, falls to default and gets the working-copy
	 * service. A null type throws NullPointerException at the switch.
	 */
	public PropertiesService getPropertyService(PropertyServiceType serviceType) {
		switch (serviceType) {
		case ASSETS_VERSIONS:
			LOG.debug("Selecting version properties service");
			return this.versionedPropertiesService;

		case NODE_WORKING_COPY:
			LOG.debug("Selecting node working copy properties service");
			return this.nodeWorkingCopyPropertiesService;

		default:
			LOG.debug("Selecting working copy  properties service");
			return this.workingCopyPropertiesService;
		}

	}

}
