/*
 * Deletes user-defined variables for POST requests on the strict path
 * /bin/guides/v1/user-defined-variables/delete. It takes the JCR session from the request's
 * resource resolver and hands it, with the request body, to the injected UserVariablesService. The
 * service's nested map is returned as a success response. Parse and binding failures become a 500,
 * and a GuidesException becomes a 400.
 */
package com.adobe.fmdita.variables;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.variables.dto.DeleteVariablesRequestDto;
import com.adobe.fmdita.variables.service.UserVariablesService;
import com.adobe.guides.api.GuidesServletBase;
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
 * Strict path matching binds the servlet only to this exact path, and only POST is listed among
 * its methods.
 */
@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + " = Guides User Defined Variables Servlet Delete",
		"sling.servlet.paths=/bin/guides/v1/user-defined-variables/delete", "sling.servlet.paths.strict=true", "sling.servlet.methods=POST" })
public class UserVariablesDeleteServlet extends GuidesServletBase {
	// Injected by OSGi Declarative Services; it does the actual deletion, so the servlet only
	// adapts and maps errors.
	@Reference
	private UserVariablesService userVariablesService;

	@Post
	public GuidesResponse deleteUserDefinedVariable(DeleteVariablesRequestDto requestDto, ResourceResolver resourceResolver) throws RepositoryException, LoginException, WCMException {
		try {
			// The service receives whatever adaptTo returns here and uses this session for the
			// repository work.
			Session session = resourceResolver.adaptTo(Session.class);
			Map<String, Map<String, String>> data = userVariablesService.deleteVariables(session, requestDto);
			return GuidesResponse.success(data);
		} catch (SAXException | JAXBException e) {
			// SAXException and JAXBException get a fixed generic message rather than the exception
			// text, so parse details are not returned to the client.
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in processing request"),
					Status.INTERNAL_SERVER_ERROR.getStatusCode());
		} catch (GuidesException e) {
			// Service-side validation failures keep their message and are reported as invalid
			// request parameters with status 400.
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage()), Status.BAD_REQUEST.getStatusCode());
		}
	}
}
