/*
 * Serves GET /bin/guides/assets/delete/validate, which checks a path and then asks the asset
 * operation service to validate a delete of it. Both a missing path and a path to no existing node
 * return 400 with INVALID_REQUEST_PARAMS. This differs from the delete endpoint, which reports a
 * missing node as PATH_NOT_FOUND. A valid request returns the service's validation result as JSON.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.DeleteValidateDto;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/assets/delete/validate", methods = "GET", metatype = false)
public class AssetDeleteValidatorServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(AssetDeleteServlet.class);

	@Reference
	private AssetOperationService assetOperationService;

	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		final String path = request.getParameter("path");

		DxmlApiError dxmlApiError = null;

		// check path parameter is present or not
		if (path == null) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path parameter is missing");
		} else if (!assetOperationService.nodeExists(path, request.getResourceResolver())) {
			// This uses the same error code as a missing parameter, so callers cannot tell the two
			// cases apart by code.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path does not exist");
		}

		// if invalid path param throw bad request response
		if (dxmlApiError != null) {
			log.info("Invalid request parameters {}", dxmlApiError);
			response.setStatus(400);
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		// invoke asset delete validator method and return response
		final DeleteValidateDto deleteValidateDto = assetOperationService.validateDeleteOperation(path,
				request.getResourceResolver());
		// The status is 200 whenever the path checks pass; whether the delete may proceed is
		// carried only in the body.
		response.setStatus(200);
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().write(new Gson().toJson(deleteValidateDto));
	}

	protected void bindAssetOperationService(final AssetOperationService assetOperationService) {
		this.assetOperationService = assetOperationService;
	}

	/**
	 * The binding is cleared only for the instance currently held.
	 */
	protected void unbindAssetOperationService(AssetOperationService service) {
		if (this.assetOperationService == service) {
			this.assetOperationService = null;
		}
	}
}
