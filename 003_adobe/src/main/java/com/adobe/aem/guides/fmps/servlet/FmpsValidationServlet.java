/*
 * Handles GET /bin/guides/fmpsvalidation by asking FmpsValidationService whether the FMPS
 * configuration is valid and writing the answer as JSON, for example {"valid":true}. Any exception
 * thrown while checking or writing is logged and answered with a TECHNICAL_ERROR body and status
 * 500. The service reference is held in a field that the bind and unbind methods maintain.
 */
package com.adobe.aem.guides.fmps.servlet;

import com.adobe.aem.guides.fmps.service.FmpsValidationService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {
    "/bin/guides/fmpsvalidation"
}, methods = "GET")
public class FmpsValidationServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(FmpsValidationServlet.class);

	@Reference
	FmpsValidationService fmpsValidationService;

	private static final String VALID = "valid";

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		// Set before anything is written, so it applies to both the success and the error body.
		response.setContentType("application/json;charset=utf-8");
		Map<String, Object> result = new HashMap<>();
		Gson gson = new Gson();

		try {
			// If the service has been unbound, the field is null and the resulting exception is
			// handled by the catch block below, giving a 500.
			boolean isValid = fmpsValidationService.isValid();
			result.put(VALID, isValid);
			response.getWriter().println(gson.toJson(result));
			response.setStatus(200);
		} catch (Exception e) {
			// The client gets a fixed message, while the exception details go only to the log.
			DxmlApiError dxmlApiError = new DxmlApiError(
					DxmlErrorCodes.TECHNICAL_ERROR,
					"Internal error in validating FMPS configuration"
			);
			log.error("Error in validating FMPS configuration", e);
			response.getWriter().write(dxmlApiError.toString());
			response.setStatus(500);
		}
    }

	protected void bindFmpsValidationService(FmpsValidationService fmpsValidationService) {
        this.fmpsValidationService = fmpsValidationService;
    }

    // Clears the field only when the departing service is the one currently held, so unbinding an
    // older instance leaves a newer binding in place.
    protected void unbindFmpsValidationService(FmpsValidationService service) {
        if (this.fmpsValidationService == service) {
            this.fmpsValidationService = null;
        }
    }
}
