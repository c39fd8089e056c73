/*
 * Handles GET /bin/fmdita/xmleditor/condattr by asking the injected service for conditional
 * attribute data through the request's JCR session. The returned string is written unchanged as a
 * text/plain body. A RepositoryException becomes a 400 and any other exception a 500; each carries
 * a DxmlApiError string body and is logged as a warning. The bind and unbind methods maintain the
 * service reference.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.service.FetchCondAttrListService;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class FetchCondAttrListServlet.
 * This Servlet responds with the list of conditional attributes and their values.
 */
@SlingServlet(paths = { "/bin/fmdita/xmleditor/condattr" }, methods = { "GET" }, metatype = false)
public class FetchCondAttrListServlet extends SlingAllMethodsServlet {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The log. */
	protected final Logger log = LoggerFactory.getLogger(FetchCondAttrListServlet.class);

	/** The fetch cond attr list service. */
	@Reference
	FetchCondAttrListService fetchCondAttrListService;

	/**
	 * Writes the conditional attribute data as the response body.
	 */
	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		
		DxmlApiError dxmlApiError = null;

		try {
			Session session = (javax.jcr.Session) request.getResourceResolver().adaptTo(javax.jcr.Session.class);
			String attrValJsonString = this.fetchCondAttrListService.getAttrData(session);
			// The service string is sent as text/plain, and println appends a line separator after
			// it.
			response.setContentType("text/plain;charset=utf-8");
			response.getWriter().println(attrValJsonString);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (RepositoryException e) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,"Error in fetching contents of the conditional attribute csv file "+e.getMessage());
			log.warn("Error in fetching contents of the conditional attribute csv file {} ", dxmlApiError, e);
			// The status is set before the body is written, because a status set after the
			// response commits would not take effect.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(dxmlApiError.toString());
		}catch (Exception e) {
			dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Error in fetching contents of the conditional attribute csv file "+e.getMessage());
			log.warn("Error in fetching contents of the conditional attribute csv file {} ", dxmlApiError, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(dxmlApiError.toString());
		}
	}
	
	protected void bindFetchCondAttrListService(FetchCondAttrListService fetchCondAttrListService) {
		this.fetchCondAttrListService = fetchCondAttrListService;
	}
	
	// Clears the field only when the departing service is the one currently held, so a replacement
	// bound earlier is kept.
	protected void unbindFetchCondAttrListService(FetchCondAttrListService service) {
		if (this.fetchCondAttrListService == service) {
			this.fetchCondAttrListService = null;
		}
	}
	
}
