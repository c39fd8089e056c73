/*
 * Returns an asset's metadata as JSON over GET. doGet puts the path and type parameters into an
 * AssetMetaData transfer object and hands it, with the request's JCR session, to the injected
 * AssetMetaDataService. It then writes back the JSON string the service returns. A checkresource
 * request gets 204 with no body before any other check. A missing path or empty JSON gives 400
 * with a short plain message.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.metadata.AssetMetaDataUtils;
import com.adobe.fmdita.xmleditor.metadata.dto.AssetMetaData;
import com.adobe.fmdita.xmleditor.metadata.service.AssetMetaDataService;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet class that provides the AssetMetaData.
 *
 * This class handles only GET method to get Asset meta data of the requested path in
 * this servlet. Due to this the servlet can only be accessible through GET method.
 */
@SlingServlet(
        paths = "/bin/fmdita/xmleditor/asset/metadata",
        methods = "GET",
        metatype = false)
@SuppressWarnings("serial")
public class AssetMetaDataServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AssetMetaDataServlet.class);

    /**
     * Injected service that builds the metadata; set and cleared by the bind and unbind methods
     * below.
     */
    @Reference
    private AssetMetaDataService assetMetaDataService;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        try {
            String assetPath = request.getParameter("path");
            String type = request.getParameter("type");
            // Replaced by the JSON content type in every branch that writes a body.
            response.setContentType("UTF-8");
            String checkresource = request.getParameter("checkresource");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // Checked before the session, so a probe gets 204 even without a usable session.
            if (AssetMetaDataUtils.isCheckResourceOnly(checkresource)) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            try {
                // Reports 400 and logs an error when no usable session was adapted from the
                // resolver.
                if (!AssetMetaDataUtils.isSessionInitialized(session)) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    LOG.error("AssetMetaDataServlet Operation: Could not obtain Session object.");
                }
                if (AssetMetaDataUtils.isStringNotEmpty(assetPath)) {
                    AssetMetaData transferObject = new AssetMetaData();
                    // The service reads path and type from this object and returns it with the
                    // JSON metadata filled in; only the returned object is read afterwards.
                    transferObject.setInstanceData(assetPath, type);
                    transferObject = assetMetaDataService.handleAssetMetaData(transferObject, session);
                    // A JSON string that fails the non-empty check is answered with 400 rather
                    // than an empty 200.
                    if (AssetMetaDataUtils.isStringNotEmpty(transferObject.getJsonMetaData())) {
                        response.setStatus(HttpServletResponse.SC_OK);
                        response.setContentType("application/json;charset=utf-8");
                        response.getWriter().println(transferObject.getJsonMetaData());
                    } else {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        response.setContentType("application/json;charset=utf-8");
                        response.getWriter().println("JSON response is empty");
                    }
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.setContentType("application/json;charset=utf-8");
                    response.getWriter().println("No operation matched");
                }
            } catch (IOException | RepositoryException | LoginException e) {
                LOG.warn("Error: AssetFileMetaDataServlet Operation, failed to get file metadata.", e);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    protected void bindAssetMetaDataService(AssetMetaDataService assetMetaDataService) {
        this.assetMetaDataService = assetMetaDataService;
    }

    protected void unbindAssetMetaDataService(AssetMetaDataService service) {
        // Clears the field only when the departing service is the one held, so a late unbind of an
        // old instance leaves a newly bound one in place.
        if (this.assetMetaDataService == service) {
            this.assetMetaDataService = null;
        }
    }


}
