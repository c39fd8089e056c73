/*
 * Serves POST /bin/guides/assets/duplicate, which copies the asset at path into the same folder
 * under a new name, fileName. The request is rejected with 400 when a parameter is missing, when
 * the source does not exist, or when the target name is taken. Otherwise the request becomes a
 * move/copy DTO whose destination folder is the source's folder, and the asset operation service
 * duplicates it. The service's result sets the status and the JSON body.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/assets/duplicate", methods = "POST", metatype = false)
public class AssetDuplicateServlet extends SlingAllMethodsServlet {

	public static final Logger log = LoggerFactory.getLogger(AssetDuplicateServlet.class);

	@Reference
	private AssetOperationService assetOperationService;

	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		final String path = request.getParameter("path");
		final String fileName = request.getParameter("fileName");

		// Set first so that both error and success responses carry the JSON content type.
		response.setContentType("application/json;charset=utf-8");
		DxmlApiError dxmlApiError = null;
		// check path parameter is present or not
		if (path == null || fileName == null) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path/fileName parameter is missing");
		} else {
			if (!assetOperationService.nodeExists(path, request.getResourceResolver())) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist");
			}
		}
		// check if duplicate file with same name does not exist
		final String newFilePath = FilenameUtils.getFullPath(path) + fileName;
		if (assetOperationService.nodeExists(newFilePath, request.getResourceResolver())) {
			// When a clash is found, this error replaces any earlier one, so the response reports
			// FILE_EXISTS.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.FILE_EXISTS, "File with the name " + fileName + " exists");
		}

		// if invalid path param throw bad request response
		if (dxmlApiError != null) {
			log.info("Invalid request parameters {}", dxmlApiError);
			response.setStatus(400);
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		// construct dto for asset duplicate and set parameters

		AssetMoveCopyDto assetDuplicateDTO = new AssetMoveCopyDto.AssetMoveCopyDtoBuilder()
				.setDestParentPath(FilenameUtils.getFullPath(path)).setSrcPath(path).setDestFileName(fileName).build();

		final AssetOperationDto assetOperationDto = assetOperationService.duplicate(assetDuplicateDTO,
				request.getResourceResolver());
		// The status comes from the service's result, not a fixed 200.
		response.setStatus(assetOperationDto.getWcmApiStatus());
		response.getWriter().write(new Gson().toJson(assetOperationDto));
	}

	protected void bindAssetOperationService(final AssetOperationService assetOperationService) {
		this.assetOperationService = assetOperationService;
	}

	protected void unbindAssetOperationService(AssetOperationService service) {
		// The field is cleared only when the unbound instance is the one held.
		if (this.assetOperationService == service) {
			this.assetOperationService = null;
		}
	}
}
