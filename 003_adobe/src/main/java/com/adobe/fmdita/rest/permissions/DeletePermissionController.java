/*
 * Answers GET requests with a JSON object holding one boolean, isDeleteAllowed, which says whether
 * the requesting user may delete files that still have references. The servlet takes the remote
 * user from the request and hands it to the injected DeletePermissionService, which makes the
 * decision. Any exception from that call or from writing the reply becomes a 400 response with a
 * technical-error body.
 */
package com.adobe.fmdita.rest.permissions;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/permissions/delete", methods = { "GET" })
public class DeletePermissionController extends SlingAllMethodsServlet {
	

	private static final Logger log = LoggerFactory
			.getLogger(DeletePermissionController.class);
	
	
	@Reference
	DeletePermissionService deletePermissionService;
	
	/**
	 * For unsafe delete actions checks the user's permission and returns the
	 * permission status 
	 * @param request
	 *            sling request
	 * @param response
	 *            sling response
	 * @throws IOException
	 */
	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException {
		try {
			log.info("Fetching delete permissions for the logged in user");
			String loggedInUser = request.getRemoteUser();
			// A remote user of null is passed through unchanged. Exceptions from the service, such
			// as the ServiceException it throws for an unrecognised block.unsafe.delete value, end
			// up in the catch below.
			boolean isDeleteAllowed = deletePermissionService.isDeleteAllowed(loggedInUser);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			JSONObject obj = new JSONObject();
			obj.put("isDeleteAllowed", isDeleteAllowed);
			response.getWriter().print(obj.toString());
			response.getWriter().flush();
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(
					DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			// Every caught exception is reported as 400 with a JSON content type, and the
			// exception's message is carried in the error body.
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
		
	}

	protected void bindDeletePermissionService(
			DeletePermissionService deletePermissionService) {
		this.deletePermissionService = deletePermissionService;
	}

	protected void unbindDeletePermissionService(
			DeletePermissionService service) {
		// The field is cleared only when the departing service is the one held, so a late unbind
		// does not wipe a newer binding.
		if (this.deletePermissionService == service) {
			this.deletePermissionService = null;
		}
	}

}
