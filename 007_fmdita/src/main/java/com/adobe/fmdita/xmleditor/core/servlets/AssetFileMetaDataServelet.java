/*
 * Serves the binary content of a repository asset over GET. The size, node type, last-modified
 * time and last-modifier are sent as headers. doGet puts the path and type parameters into an
 * AssetFileMetaData transfer object and passes it, with the request's JCR session, to the injected
 * AssetFileMetaDataService. It then streams the returned input stream through serveBinary. A
 * checkresource request gets 204 with no body before any session or path check.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.metadata.AssetMetaDataUtils;
import com.adobe.fmdita.xmleditor.metadata.dto.AssetFileMetaData;
import com.adobe.fmdita.xmleditor.metadata.service.AssetFileMetaDataService;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletOutputStream;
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
 * Servlet class that provides the AssetFileMetaData.
 *
 * This class handles only GET method to get Asset file meta data of the requested path in
 * this servlet. Due to this the servlet can only be accessible through GET method.
 */
@SlingServlet(
        paths = "/bin/fmdita/xmleditor/file/metadata",
        methods = "GET",
        metatype = false)
@SuppressWarnings("serial")
public class AssetFileMetaDataServelet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AssetFileMetaDataServelet.class);

    /**
     * Injected service that resolves the asset; the bind and unbind methods below set and clear
     * it.
     */
    @Reference
    private AssetFileMetaDataService assetFileMetaDataService;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        try {
            // On the success path this is overwritten by the node type, and the no-path branch
            // sets a JSON type instead.
            response.setContentType("UTF-8");
            String assetPath = request.getParameter("path");
            String type = request.getParameter("type");
            String checkresource = request.getParameter("checkresource");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // Answered before the session is checked, so a resource probe gets 204 with no body
            // even without a usable session.
            if (AssetMetaDataUtils.isCheckResourceOnly(checkresource)) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            try {
                // A session that fails this check is reported as 400 and logged.
                if (!AssetMetaDataUtils.isSessionInitialized(session)) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    LOG.warn("Error: AssetFileMetaDataServlet Operation, could not obtain Session object.");
                }
                if (AssetMetaDataUtils.isStringNotEmpty(assetPath)) {
					AssetFileMetaData transferObject = new AssetFileMetaData();
					// The service reads path and type from this object and returns it filled with
					// size, node type, modification data and an input stream; only the returned
					// object is used afterwards.
					transferObject.setInstanceData(assetPath, type);
					transferObject = assetFileMetaDataService.handleFileMetaData(transferObject, session);
					// Headers are set before streaming, because closing the output stream in
					// serveBinary commits the response.
					response.setHeader("Content-Length", String.valueOf(transferObject.getBinarySize()));
					response.setHeader("Content-Type", transferObject.getNodeType());
					response.setHeader("Last-Modified", transferObject.getNodeLastModified());
					response.setHeader("Last-Modified-By", transferObject.getNodeLastModifiedBy());
					response.setContentType(transferObject.getNodeType());
					response.setContentLength(transferObject.getBinarySize());
					serveBinary(response, transferObject.getNodeType(), transferObject.getInputStream(), transferObject.getBinarySize());
					response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.setContentType("application/json;charset=utf-8");
                    response.getWriter().println("No operation matched");
                }
            } catch (IOException | RepositoryException | LoginException e) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.IO_ERROR, e.getMessage());
                LOG.warn("Error : {}", error, e);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } catch (Exception e) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
                LOG.warn("Error: {}", error, e);
                ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
            }
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

	/**
	 * Copies the stream until read returns -1, writing only the bytes each read filled; for
	 * example, a contentLength of 1000 gives a 2000-byte buffer, while 0 or a negative value gives
	 * 8192.
	 */
	private void serveBinary(SlingHttpServletResponse response, String mimeType, InputStream in, int contentLength) throws IOException {
		response.setContentType(mimeType);
		try (ServletOutputStream output = response.getOutputStream()) {
			// an empty buffer would make read() return 0 forever
			byte[] buffer = new byte[contentLength > 0 ? contentLength * 2 : 8192];
			for (int length = 0; (length = in.read(buffer)) != -1;) {
				output.write(buffer, 0, length);
			}
		}
	}

    protected void bindAssetFileMetaDataService(AssetFileMetaDataService assetFileMetaDataService) {
        this.assetFileMetaDataService = assetFileMetaDataService;
    }

    protected void unbindAssetFileMetaDataService(AssetFileMetaDataService service) {
        // Clears the field only when the departing service is the one held, so a late unbind of an
        // old instance leaves a newly bound one in place.
        if (this.assetFileMetaDataService == service) {
            this.assetFileMetaDataService = null;
        }
    }


}
