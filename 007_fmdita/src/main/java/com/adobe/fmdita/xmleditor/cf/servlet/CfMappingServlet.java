/*
 * Serves GET requests on a fixed Sling path and returns a content fragment mapping as JSON. doGet
 * reads selectedFolderProfile, globalMapping and topicPath, and rejects a global request that has
 * no folder profile. Otherwise it hands a request DTO to CfMappingService and writes the returned
 * string straight to the response. Failures become DxmlApiError bodies, with the status chosen by
 * exception type.
 */
package com.adobe.fmdita.xmleditor.cf.servlet;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.cf.dto.CfMappingRequestDto;
import com.adobe.fmdita.xmleditor.cf.services.CfMappingService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to fetch the content fragment mapping json
 *
 */
@Component(service = Servlet.class, property = { "service.description = Guides ContentFragment Models Servlet",
		"sling.servlet.paths=/bin/guides/v1/contentfragment/mappings", "sling.servlet.paths.strict=true",
		"sling.servlet.methods=" + HttpConstants.METHOD_GET })
public class CfMappingServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(CfMappingServlet.class);

	@Reference
	private JsonUtils jsonUtils;

	@Reference
	private CfMappingService cfMappingService;

	public void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
		response.setContentType("application/json;charset=utf-8");
		try {
			final String selectedFolderProfile = request.getParameter("selectedFolderProfile");
			final String globalMapping = request.getParameter("globalMapping");
			final String topicPath = request.getParameter("topicPath");

			// Only the text "true", in any case, counts as global; a missing parameter or any
			// other value, such as "yes", gives false.
			final boolean isGlobalMapping = globalMapping != null && globalMapping.equalsIgnoreCase("true");
			// Non-global requests are not checked here: they reach the service, which throws
			// UnsupportedOperationException, and that ends in 501 below.
			if(isGlobalMapping && StringUtils.isBlank(selectedFolderProfile)){
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Selected folder profile is required for global mapping");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(error.toString());
				return;
			}
			final CfMappingRequestDto requestDto = new CfMappingRequestDto(selectedFolderProfile, isGlobalMapping, topicPath);
			final String modelList = cfMappingService.getMappingJson(requestDto);
			response.getWriter().write(modelList);
		} catch (UnsupportedOperationException e) {
			log.error(e.getMessage(), e);
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.UNSUPPORTED_EXCEPTION, e.getMessage());
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			response.getWriter().write(error.toString());
		} catch (Exception e) {
			// Any other failure, such as a login, repository or read error, gives 500 with a fixed
			// message.
			log.error("Error in getting content models", e);
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting content models");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(error.toString());
		}
	}
}
