/*
 * Answers POST requests by checking an uploaded XML file against the Schematron rules stored at
 * the repository path given in the "path" parameter. The reply is the plain text "true" or
 * "false".
 */
package com.adobe.fmdita.servlets;

import com.adobe.fmdita.schematron.SchematronParser;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/schematron", methods = "POST", metatype = false)
public class SchematronServelet extends SlingAllMethodsServlet {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) {

		try {
			String schematronPath = request.getParameter("path");

			ResourceResolver resourceResolver = request.getResourceResolver();
			Session session = resourceResolver.adaptTo(Session.class);

			RequestParameter reqParam = request.getRequestParameter("file");

			// This stays false when no "file" part was sent, so a request without an upload still
			// gets 200 with "false".
			boolean retVal = false;

			if (reqParam != null) {
				InputStream inFile = reqParam.getInputStream();

				retVal = SchematronParser.isValid(session, schematronPath, inFile);
			}

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().write(Boolean.toString(retVal));

		} catch (IOException e) {
			// Covers I/O failures anywhere in the block above; the status becomes 500 and the body
			// is left empty.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			log.error("Unable to validate the xml file.", e);
		}
	}

}
