/*
 * Returns the XML Editor labels for a folder profile as JSON. The profile comes from the id
 * parameter. When id is blank it comes instead from the profile that FolderProfileService finds
 * for contentpath, with "global-profile" as the fallback. XmlEditorConfigManager then fetches the
 * labels using the request's session.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to fetch XML Editor labels for a folder profile
 *
 */
@SlingServlet(paths = "/bin/fmdita/config/labels", methods = "GET", metatype = false)
public class LabelsServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -8513849298304437525L;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	@Override
	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
		try {
	        response.setContentType("UTF-8");
	        Session session = request.getResourceResolver().adaptTo(Session.class);
			String folderProfileId = request.getParameter("id");
			String contentPath = request.getParameter("contentpath");
			
			// An id always wins over contentpath, which is only used when id is blank; with no id
			// and a path that has no profile, the labels come from "global-profile".
			if(StringUtils.isBlank(folderProfileId) && StringUtils.isNotBlank(contentPath)) {
				folderProfileId = "global-profile";
	    		FolderProfile fp = FolderProfileService.getProfileByPath(contentPath, session);
	    		if(fp != null) {
	    			folderProfileId = fp.getId();
	    		}
	    		log.debug("Found folder profile: {} for path:{}", folderProfileId, contentPath);
	    	}	
			XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
			JSONObject jsonObj = null;
			// When both parameters are blank, no lookup happens and jsonObj stays null, so print
			// writes the text "null" with status 200.
			if(StringUtils.isNotBlank(folderProfileId)) {
				jsonObj = xmlEditorConfigManager.fetchLabels(folderProfileId, session);
			}
	    	response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
		    out.print(jsonObj);
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}
}
