/*
 * Serves POST /bin/guides/assets/delete. The servlet first rejects a request whose path parameter
 * is missing or names no existing node. Otherwise it hands the delete to the injected asset
 * operation service. The service's result object is returned as JSON, and its status becomes the
 * HTTP status.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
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

@SlingServlet(paths = "/bin/guides/assets/delete", methods = "POST", metatype = false)
public class AssetDeleteServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(AssetDeleteServlet.class);

	@Reference
	private AssetOperationService assetOperationService;

	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		final String path = request.getParameter("path");
		// Force is on only for the exact text "true"; "TRUE" or a missing parameter both give
		// false.
		final Boolean force = "true".equals(request.getParameter("force"));

		DxmlApiError dxmlApiError = null;

		// check path parameter is present or not
		if (path == null) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path parameter is missing");
		} else if (!assetOperationService.nodeExists(path, request.getResourceResolver())) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist");
		}

		// if invalid path param throw bad request response
		if (dxmlApiError != null) {
			log.info("Invalid request parameters {}", dxmlApiError);
			response.setStatus(400);
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		// invoke asset delete method
		AssetOperationDto assetOperationDto = assetOperationService.delete(path, force, request.getResourceResolver());
		// The HTTP status mirrors whatever status the service put into its result, so a failed
		// delete can return a non-200 code.
		response.setStatus(assetOperationDto.getWcmApiStatus());
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().write(new Gson().toJson(assetOperationDto));
	}

	protected void bindAssetOperationService(final AssetOperationService assetOperationService) {
		this.assetOperationService = assetOperationService;
	}

	/**
	 * The field is cleared only if the departing instance is the bound one.
	 */
	protected void unbindAssetOperationService(AssetOperationService service) {
		if (this.assetOperationService == service) {
			this.assetOperationService = null;
		}
	}
}
