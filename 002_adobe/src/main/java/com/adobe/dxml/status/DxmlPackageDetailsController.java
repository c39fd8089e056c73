/*
 * Answers GET requests on two paths with the same system-status payload; the request parameters
 * are never read. getPackageStatus fills a DxmlStatusDto in a fixed sequence: key/value pairs from
 * a properties file in the repository, then the names of active and inactive bundles, then the
 * cloud and UUID flags, the AEM version and the microservice flag, and last the cloud build
 * details. All values come from DxmlPackageDetailsService and Environment, and the DTO goes back
 * wrapped in GuidesResponse.success.
 */
package com.adobe.dxml.status;

import com.adobe.dxml.status.dto.DxmlStatusDto;
import com.adobe.dxml.status.service.DxmlPackageDetailsService;
import com.adobe.fmdita.common.Environment;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BasePath("/bin")
@Component(service = Servlet.class, property = { "service.description = AEM Guides system status servlet",
		"sling.servlet.paths=/bin/dxml/pkgStatus", "sling.servlet.paths=/bin/guides/v1/system/status",
		"sling.servlet.paths.strict=true", "sling.servlet.methods=GET" })
public class DxmlPackageDetailsController extends GuidesServletBase {
	private static final Logger logger = LoggerFactory.getLogger(DxmlPackageDetailsController.class);
	@Reference
	DxmlPackageDetailsService service;

	@Get("dxml/pkgStatus")
	public GuidesResponse getPackageStatus(Map<String, String[]> params, ResourceResolver resolver)
			throws IOException, RepositoryException {

		// The session is used only to read the status properties file from the repository.
		final Session session = resolver.adaptTo(Session.class);

		DxmlStatusDto dxmlStatusDto = new DxmlStatusDto();
		Properties properties = service.getDxmlPackageProperties(session);

		// Every loaded property is copied as a trimmed string; the String cast holds because
		// Properties.load only stores String keys, and get cannot return null for a key taken from
		// keySet.
		for (Object el : properties.keySet()) {
			String key = (String) el;
			dxmlStatusDto.addKeyValue(key, properties.get(key).toString().trim());
		}

		service.getDxmlActiveBundles()
				.forEach(dxmlStatusDto::addActiveBundle);
		service.getDxmlInactiveBundles()
				.forEach(dxmlStatusDto::addInactiveBundle);
		// Each setter returns the same DTO, so these four values are set in one chain.
		dxmlStatusDto.setCloud(Environment.isCLOUD())
				.setUuid(Environment.isUUID())
				.setAemVersion(service.getCurrentAEMVersion())
				.setMicroserviceEnabled(service.getIsPublicMicroserviceEnabled());
		// Runs last because it sets cloudBuildDetails: a filled CloudBuildDetailsDto on cloud, or
		// null otherwise. It returns the same instance it was given.
		dxmlStatusDto = service.getCloudEnvironmentVariables(dxmlStatusDto);
		return GuidesResponse.success(dxmlStatusDto);
	}

	// This second path gives the same response and only adds an info log line before delegating.
	@Get("guides/v1/system/status")
	public GuidesResponse getPackageStatusUpdatedUri(Map<String, String[]> params, ResourceResolver resolver)
			throws IOException, RepositoryException {
		logger.info("Getting package status from updated URI.");
		return getPackageStatus(params, resolver);
	}

}
