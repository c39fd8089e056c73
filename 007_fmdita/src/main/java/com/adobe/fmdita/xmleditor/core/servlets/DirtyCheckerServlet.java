/*
 * Handles GET on /bin/fmdita/dita/dirtystatus. It reads the ditapath parameter, adapts the
 * request's resource resolver to a JCR session, and asks the bound DirtyChecker service for the
 * document's status. The result is written as JSON. The service reference is set and cleared
 * through the bind and unbind methods.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.fmdita.xmleditor.config.Constants;
import com.adobe.fmdita.xmleditor.dto.DirtyStatusDto;
import com.adobe.fmdita.xmleditor.services.DirtyChecker;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;

@SlingServlet(
	    paths={"/bin/fmdita/dita/dirtystatus" },
	    methods = { "GET" },
	    metatype=false)
public class DirtyCheckerServlet extends SlingSafeMethodsServlet {

	@Reference
	DirtyChecker dirtyChecker;
	
	// The status is always 200. The ditapath parameter is passed on as is, and is null when
	// absent. If the checker returns null, Gson writes the text "null".
	@Override
	public void doGet(final SlingHttpServletRequest request,
			final SlingHttpServletResponse response) throws IOException {
		String ditaPath = request.getParameter("ditapath");
		Session session = request.getResourceResolver().adaptTo(Session.class);
		DirtyStatusDto dirtyStatusResponse = dirtyChecker.getDirtyStatus(ditaPath, session);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(Constants.RESPONSE_TYPE_JSON);
		Gson gson = new Gson();
		response.getWriter().println(gson.toJson(dirtyStatusResponse));  
	   
	}
	
	protected void bindDirtyChecker(DirtyChecker dirtyChecker) {
		this.dirtyChecker = dirtyChecker;
	}
	
	// The field is cleared only when the departing service is the one currently bound, so a
	// replacement that has already been bound is kept.
	protected void unbindDirtyChecker(DirtyChecker checker) {
		  if (this.dirtyChecker== checker) {
			  this.dirtyChecker = null;
		  }
	}
}
