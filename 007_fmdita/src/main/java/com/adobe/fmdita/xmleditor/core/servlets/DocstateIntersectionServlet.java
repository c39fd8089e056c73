/*
 * Answers POST requests with the document states shared by a comma-separated list of paths. doPost
 * reads the "paths" parameter and rejects a blank value with a 400 JSON error. It otherwise splits
 * the value on commas and passes the array, with the request's resource resolver, to the injected
 * intersection service. The returned array is wrapped under the key "docstates" and serialized
 * with the Gson instance built in activate, so activation must happen before any request is
 * served.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.services.DocstateIntersectionService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/bulk-metadata/docstate-intersection", methods = "POST", metatype = false)
public class DocstateIntersectionServlet  extends SlingAllMethodsServlet {

	@Reference
	DocstateIntersectionService docstateService;
	
	/**
	 * Stays null until activate runs, since it is created there rather than at declaration.
	 */
	private Gson gson = null;
	
	@Activate
	protected void activate(ComponentContext ctx) {
		gson = new Gson();
	}
	 
	private static final Logger log = LoggerFactory.getLogger(DocstateIntersectionServlet.class);
	
	
	@Override
	protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
			throws ServletException, IOException {
		String pathInput = request.getParameter("paths");
		if(StringUtils.isBlank(pathInput)) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path is empty");
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
			return;
		}
		// Tokens are not trimmed: "/a, /b" gives "/a" and " /b", and "/a,,/b" keeps an empty
		// middle entry.
		String[] paths = pathInput.split(",");
	
		
		Map<String, Object> result = new HashMap<>();
		
		response.setContentType("application/json;charset=utf-8");
		
		String[] intersectingStates = docstateService.getIntersectingDocstates(paths, request.getResourceResolver());
		result.put("docstates", intersectingStates);
		// The body has the shape {"docstates":[...]} and is written before the 200 status is set.
		response.getWriter().write(gson.toJson(result));
		response.setStatus(HttpServletResponse.SC_OK);
	}


	protected void bindDocstateService(DocstateIntersectionService docstateService) {
		this.docstateService = docstateService;
	}
	
	/**
	 * Clears the field only when the departing service is the one currently held, so unbinding an
	 * older instance after a replacement keeps the new one.
	 */
	protected void unbindDocstateService(DocstateIntersectionService service) {
		if (this.docstateService == service) {
			this.docstateService = null;
		}
	}
	
	
}
