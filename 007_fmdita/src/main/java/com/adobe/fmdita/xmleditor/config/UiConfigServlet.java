/*
 * Handles POST only and updates a folder profile's UI configuration. It passes the "id" parameter
 * and the URL-decoded "data" parameter to XmlEditorConfigManager.addKeyUiConfig and prints the
 * returned JSON with status 200. An IOException is reported with the IO error code and any other
 * exception with the technical-error code, both as 400.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
    paths = "/bin/fmdita/config/ui_config",
    methods = {"POST"},
    metatype = false
)
public class UiConfigServlet extends SlingAllMethodsServlet {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    // Provide endpoint to update the UI config of a folder profile
    // folderProfileId Id of folder profile to update
    // request Current request
    // response Current response
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            // This early content type is replaced on success at the later setContentType call, and
            // the error paths pass their own type to ResponseUtils.
            response.setContentType("UTF-8");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String folderProfileId = request.getParameter("id");
            // If "data" is absent, the decode throws NullPointerException, which lands in the
            // generic Exception branch.
            String snippetData = URLDecoder.decode(request.getParameter("data"), "UTF-8");

            XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
            JSONObject jsonObj = xmlEditorConfigManager.addKeyUiConfig(folderProfileId, session, snippetData);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(jsonObj);
        } catch (IOException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.IO_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),  "application/json;charset=utf-8");
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),  "application/json;charset=utf-8");
        }
    }
}
