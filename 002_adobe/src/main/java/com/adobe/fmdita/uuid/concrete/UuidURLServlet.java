/*
 * GET endpoint that resolves a UUID to its repository path and redirects the browser to a page for
 * it. The uuid parameter is parsed into a reference and turned into a path with a PathConverter,
 * and the optional target parameter picks the page. A missing uuid, an unresolved reference and
 * any exception each produce a JSON DxmlApiError body with its own status instead of a redirect.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {"/bin/fmdita/urlresolver"}, methods = "GET", metatype = false)
public class UuidURLServlet extends SlingAllMethodsServlet {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    XmlEditorConfigService xmlEditorConfig; //dummy

	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException, ServletException {
		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);
			String uuid = request.getParameter("uuid");
			// Only null is rejected here; an empty uuid goes on to resolution.
			if (uuid == null) {
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Uuid parameter is absent.");
	        	logger.warn("Error: Uuid parameter is absent.");
				// Status 432 is used for the missing-parameter case, distinct from the 404 and 400
				// used below.
				ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
				return;
			}
			String target = request.getParameter("target");
			if(StringUtils.isBlank(target)){
				// A blank target becomes "default", which matches no case in getURL and so takes
				// its default branch.
				target = "default";
			}

			PathConverter pc = PathConverter.getinstance(session);
			com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, uuid);
			// A null result from the conversion is reported as 404 below.
			ref = ref.accept(pc);

			if (ref == null) {
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Resource with uuid " + uuid + " not found.");
	        	logger.warn("Error: Resource with uuid  {} not found.", uuid);
				ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
			} else {
				final String url = getURL(ref.getResourcePath(), target);
				logger.debug("Redirect to url {}", url);
				response.sendRedirect(url);
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in URL resolver");
        	logger.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	// Builds the redirect URL from the encoded path, and target matching is case-sensitive. EDITOR
	// opens DITA files in the XML editor via the src query parameter and other files in the asset
	// editor. PREVIEW always opens asset details. Anything else sends a .ditamap to the report
	// page and other files to asset details, so e.g. target "editor" in lower case takes the
	// default branch.
	private String getURL(String url, String target) {
		String encodedUrl = PathUtils.encodeURIComponent(url, StandardCharsets.UTF_8.toString());
		switch (target) {
		case "EDITOR":
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(url))) {
				return "/libs/fmdita/clientlibs/xmleditor/page.html?src=" + encodedUrl;
			} else {
				return "/mnt/overlay/dam/gui/content/assets/assetedit.html" + encodedUrl;
			}
		case "PREVIEW":
			return "/assetdetails.html" + encodedUrl;
		default:
			if (url.endsWith(".ditamap")) {
				return "/libs/fmdita/report/report.html" + encodedUrl;
			} else {
				return "/assetdetails.html" + encodedUrl;
			}
		
		}
		
	}

	protected void bindXmlEditorConfig(XmlEditorConfigService xmlEditorConfig) {
        this.xmlEditorConfig = xmlEditorConfig;
    }

    protected void unbindXmlEditorConfig(XmlEditorConfigService xmlEditorConfig) {
        // Clears the reference only when the service being unbound is the one held.
        if (this.xmlEditorConfig == xmlEditorConfig) {
            this.xmlEditorConfig = null;
        }
    }
	
}
