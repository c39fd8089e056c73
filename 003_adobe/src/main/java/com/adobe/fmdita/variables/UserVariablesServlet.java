/*
 * Reads, adds and changes user-defined variables on the strict path
 * /bin/guides/v1/user-defined-variables. A GET passes the raw request parameter map to
 * UserVariablesService.getVariables, and a POST passes an AddModifyRequestDto to
 * addModifyVariables. Both take the JCR session from the request's resource resolver and wrap the
 * service's nested map in a success response. Both map errors the same way, except for the error
 * code given to a GuidesException.
 */
package com.adobe.fmdita.variables;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.variables.dto.AddModifyRequestDto;
import com.adobe.fmdita.variables.service.UserVariablesService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.GuidesException;
import com.day.cq.wcm.api.WCMException;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBException;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.xml.sax.SAXException;

/**
 * The same strict path accepts GET and POST; deletion is served by a separate path.
 */
@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + " = Guides User Defined Variables Servlet", "sling.servlet.paths=/bin/guides/v1/user-defined-variables",
		"sling.servlet.paths.strict=true", "sling.servlet.methods=GET", "sling.servlet.methods=POST" })
public class UserVariablesServlet extends GuidesServletBase {
	// Shared by both handlers; the servlet holds no other state between requests.
	@Reference
	private UserVariablesService userVariablesService;

	// Receives the parameters as an array-valued map, so a parameter given more than once reaches
	// the service with all its values.
	@Get
	public GuidesResponse getUserDefinedVariable(Map<String, String[]> requestDto, ResourceResolver resourceResolver) throws RepositoryException, LoginException, WCMException {
		try {
			Session session = resourceResolver.adaptTo(Session.class);
			Map<String, Map<String, String>> data = userVariablesService.getVariables(session, requestDto);
			return GuidesResponse.success(data);
		} catch (SAXException | JAXBException e) {
			// XML parse and binding failures hide their detail behind a fixed message and status
			// 500.
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in processing request"),
					Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (GuidesException e) {
			// On read, a GuidesException is reported as path not found, yet the HTTP status is
			// still 400, not 404.
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage()), Status.BAD_REQUEST.getStatusCode());
		}
	}

	@Post
	public GuidesResponse addModifyUserDefinedVariable(AddModifyRequestDto requestDto, ResourceResolver resourceResolver) throws RepositoryException, LoginException, WCMException {
		try {
			Session session = resourceResolver.adaptTo(Session.class);
			// Adding and modifying share one service call, so the body decides which happens.
			Map<String, Map<String, String>> data = userVariablesService.addModifyVariables(session, requestDto);
			return GuidesResponse.success(data);
		} catch (SAXException | JAXBException e) {
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in processing request"),
					Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (GuidesException e) {
			// Repository, login and WCM exceptions are not caught here and leave the method as
			// declared.
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage()), Status.BAD_REQUEST.getStatusCode());
		}
	}

}
