/*
 * Handles POST uploads of one file into a repository folder. doPost reads folder, fileName and
 * either an inline fileData value or a file part, then validates them. It URL-decodes folder and
 * fileName and passes them in an AssetUploadDto to AssetUploadService, which returns the stored
 * path. On success that path is written back; validation failures and each exception type become a
 * DxmlApiError body with a matching HTTP status.
 */
package com.adobe.dxml.upload.wrapper.api;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.upload.wrapper.api.dto.AssetUploadDto;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/fmdita/asset/upload" }, methods = "POST", metatype = false)
public class AssetUploadServelet extends SlingAllMethodsServlet {
	private static final Logger LOG = LoggerFactory.getLogger(AssetUploadServelet.class);

	// This injected service does all the repository work; doPost calls it once validation passes.
	@Reference
	AssetUploadService assetUploadService;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		DxmlApiError dxmlApiError = null;
		// Each check below overwrites dxmlApiError, so when several checks fail only the last
		// message is returned. For example, a blank folder with no data reports the missing data,
		// not the folder.
		try {
			// getting different values from request
			ResourceResolver resolver = request.getResourceResolver();
			Session session = resolver.adaptTo(Session.class);
			String fileName = request.getParameter("fileName");
			String folder = request.getParameter("folder");
			RequestParameter dataparam = request.getRequestParameter("fileData");
			RequestParameter reqParam = request.getRequestParameter("file");

			// checking if all details are present
			if (StringUtils.isBlank(folder)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "folder path is empty");
			}
			if (StringUtils.isBlank(fileName)) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "fileName is empty");
			}
			// Existence is checked on the URL-decoded folder path.
			if (!(StringUtils.isBlank(folder))
					&& !session.nodeExists(URLDecoder.decode(folder, StandardCharsets.UTF_8.toString()))) {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "folder path does not exist");
			}
			// checking if atleast one input field is present
			if (dataparam == null && reqParam == null) {
				// fileData and file are alternatives. When both are sent, the service reads
				// fileData.
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
						"no data stream or file received to be uploaded");
			}
			// Every rejected request ends here with 400 and the error text, before the service is
			// called.
			if (dxmlApiError != null) {
				LOG.info("Invalid request parameters {}", dxmlApiError);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(dxmlApiError.toString());
				return;
			}

			// These values are decoded after validation, so blank values never reach here.
			folder = URLDecoder.decode(folder, StandardCharsets.UTF_8.toString());
			fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.toString());

			AssetUploadDto assetUploadDto = new AssetUploadDto(dataparam, reqParam, folder, fileName);
			// Exceptions from the service are mapped by the catch blocks below: invalid characters
			// and unreadable streams give 400, and a locked file gives 403.
			String filePath = assetUploadService.uploadFile(assetUploadDto, resolver);

			// A blank returned path counts as a failure and is reported with CODE_ERROR and 400.
			if (!StringUtils.isBlank(filePath)) {
				response.setContentType("application/json;charset=utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				// The response body is the stored path followed by a line break.
				response.getWriter().println(filePath);
				return;

			} else {
				dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
						"invalid file path received after upload file");
				LOG.info("invalid file path received after upload file {}", dxmlApiError);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write(dxmlApiError.toString());
				return;
			}
		} catch (DxmlInvalidResourceException e) {
			// The service throws this when the base file name fails the import name check.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in uploading asset as the file name contains invalid characters" + e.getMessage());
			LOG.warn("Error in uploading asset as the file name contains invalid characters {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
			return;
		} catch (IllegalAccessException e) {
			// The service raises this when the target file is locked and checked-out files may not
			// be overwritten, which is why the status is 403 rather than 400.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in uploading asset as the file is checked out and cannot be overwritten" + e.getMessage());
			LOG.warn("Error in uploading asset as the file is checked out and cannot be overwritten {} ", dxmlApiError,
					e);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().write(dxmlApiError.toString());
			return;
		} catch (IOException e) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in uploading asset as inputstream was invalid" + e.getMessage());
			LOG.warn("Error in uploading asset as inputstream was invalid {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
			return;
		} catch (RepositoryException e) {
			// The service rethrows create, overwrite and move failures as RepositoryException, so
			// they arrive here and get 400.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in uploading asset" + e.getMessage());
			LOG.warn("Error in uploading asset {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
			return;
		} catch (Exception e) {
			// This catch-all comes last so the specific handlers above take precedence. A
			// malformed percent escape in folder or fileName makes URLDecoder throw
			// IllegalArgumentException, which ends here with 500.
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					"Error in uploading asset" + e.getMessage());
			LOG.warn("Error in uploading asset {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(dxmlApiError.toString());
			return;
		}
	}

	protected void bindAssetUploadService(AssetUploadService assetUploadService) {
		this.assetUploadService = assetUploadService;
	}

	// Clears the field only if it still holds the instance being removed.
	protected void unbindAssetUploadService(AssetUploadService service) {
		if (this.assetUploadService == service) {
			this.assetUploadService = null;
		}
	}

}
