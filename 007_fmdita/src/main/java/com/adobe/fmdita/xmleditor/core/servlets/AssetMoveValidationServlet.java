/*
 * Answers GET requests that ask whether the asset at a path can be moved. A missing or nonexistent
 * path is rejected with a 400. Otherwise the servlet calls
 * AssetOperationService.validateMoveOperation and returns its result as JSON with a 200.
 * Repository or application errors from that call become a 500 with a TECHNICAL_ERROR body.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.MoveValidationDto;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/guides/assets/move/validate" }, methods = "GET", metatype = false)
public class AssetMoveValidationServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(AssetMoveValidationServlet.class);

    @Reference
    private AssetOperationService assetOperationService;

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        String path =  request.getParameter("path");
        // Stays null when both checks pass; any non-null value ends the request with a 400 below.
        DxmlApiError dxmlApiError =  null;
        
        if(path == null) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path parameter is missing");
        } else if(!assetOperationService.nodeExists(path, request.getResourceResolver())){
            // A path that does not exist is reported as INVALID_REQUEST_PARAMS here, whereas the
            // move servlet reports it as PATH_NOT_FOUND.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path does not exist");
        }

        if(dxmlApiError != null) {
            log.info("Invalid request parameters {}", dxmlApiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            return;
        }

        MoveValidationDto moveValidationDto = null;
        try {
            moveValidationDto = assetOperationService.validateMoveOperation(path, request.getResourceResolver());
        } catch (RepositoryException | ApplicationException e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()).toString());
            return;
        }

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
        // Gson serializes the whole MoveValidationDto as the response body.
        response.getWriter().write(new Gson().toJson(moveValidationDto));

    }

    protected void bindAssetOperationService(AssetOperationService assetOperationService) {
        this.assetOperationService = assetOperationService;
    }

    // Clears the field only if the departing service is the one held, so a newer binding is kept.
    protected void unbindAssetOperationService(AssetOperationService service) {
        if (this.assetOperationService == service) {
            this.assetOperationService = null;
        }
    }
}
