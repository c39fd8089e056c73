/*
 * Handles POST requests that move a repository asset to a new parent folder, optionally under a
 * new name. doPost first runs validateInput, which rejects the request with a 400 and a
 * DxmlApiError body at the first check that fails. Only then does it build a MOVE request object
 * and hand it to the bound AssetOperationService. The service's result sets both the HTTP status
 * and the JSON body. validateInput uses the CommonUtils instance created in activate, so the
 * component must be activated before requests arrive.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Optional;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = { "/bin/guides/assets/move" }, methods = "POST")
public class AssetMoveServlet extends SlingAllMethodsServlet {

    public static final Logger log = LoggerFactory.getLogger(AssetMoveServlet.class);

    @Reference
    private AssetOperationService assetOperationService;

    // Created in activate and used only by validateInput for the add-node permission check on the
    // destination folder.
    private CommonUtils commonUtils;

    @Activate
    public void activate() {
        commonUtils = new CommonUtils();
    }

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        String path =  request.getParameter("path");
        String fileName = request.getParameter("fileName");
        String destParentPath = request.getParameter("destFilePath");
        // Either reference array is null when its parameter is absent, and is passed to the
        // builder as it is.
        String[] adjustRefs = request.getParameterValues("adjust_reference");
        String[] publishRefs = request.getParameterValues("publish_reference");

        // Validation rereads the parameters from the request itself, so the values read above are
        // used only once it passes.
        Optional<DxmlApiError> dxmlApiError = validateInput(request);
        if(dxmlApiError.isPresent()){
            log.info("Invalid request parameters {}", dxmlApiError.get());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.get().toString());
            return;
        }

        String userId = request.getResourceResolver().getUserID();
        AssetMoveCopyDto assetMoveCopyDto = new AssetMoveCopyDto.AssetMoveCopyDtoBuilder().setOperationType(AssetMoveCopyDto.OPERATION_TYPE.MOVE)
                .setInitiator(userId)
                .setDestParentPath(destParentPath)
                .setSrcPath(path)
                .setDestFileName(fileName).setAdjustParam(adjustRefs).setPublishParam(publishRefs).build();
        // The move patches references only when Environment.isUUID() returns false.
        boolean patchReferences = !Environment.isUUID();

        AssetOperationDto assetOperationDto = assetOperationService.move(assetMoveCopyDto, request.getResourceResolver(), patchReferences);

        // The status comes from the operation result rather than a fixed 200, so a failed move is
        // reported with whatever code the service set.
        response.setStatus(assetOperationDto.getWcmApiStatus());
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(new Gson().toJson(assetOperationDto));
    }

    // Checks run in a fixed order and the first failure is returned: missing path or destFilePath,
    // source not found, name already taken under the destination, no add-node permission there,
    // then source locked. An empty Optional means the move may go ahead.
    public Optional<DxmlApiError> validateInput(SlingHttpServletRequest request){
        String path =  request.getParameter("path");
        String destParentPath = request.getParameter("destFilePath");
        String fileName = request.getParameter("fileName");
        
        // destFilePath is required. Without fileName the file keeps its own name.
        if(path == null || destParentPath == null) {
            return Optional.of(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path/fileName parameter is missing"));
        } else if(!assetOperationService.nodeExists(path, request.getResourceResolver())){
            return Optional.of(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist"));
        } else {
            // Example: path "/content/dam/a/b.xml" with no fileName gives "b.xml", so the
            // collision check below looks for destFilePath + "/b.xml".
            if (fileName == null) {
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            String newFilePath = destParentPath +"/"+ fileName;
            if(Boolean.TRUE.equals(assetOperationService.nodeExists(newFilePath, request.getResourceResolver()))){
                return Optional.of(new DxmlApiError(DxmlErrorCodes.FILE_EXISTS, "File with the name " + fileName + " exists"));
            } else if (!commonUtils.hasAddNodesPermission(destParentPath, request.getResourceResolver())){
                return Optional.of(new DxmlApiError(DxmlErrorCodes.ACCESS_DENIED, "Don't have enough permissions"));
            }
            // The lock check needs the JCR session behind the request's resource resolver.
            Session session = request.getResourceResolver().adaptTo(Session.class);

            if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true)) {
                return Optional.of(new DxmlApiError(DxmlErrorCodes.FILE_LOCKED, "File is locked " + fileName ));
            }
        }
        return Optional.empty();
    }

    protected void bindAssetOperationService(AssetOperationService assetOperationService) {
        this.assetOperationService = assetOperationService;
    }

    // Clears the field only when the service being unbound is the one held, so a late unbind of a
    // replaced service does not drop its successor.
    protected void unbindAssetOperationService(AssetOperationService service) {
        if (this.assetOperationService == service) {
            this.assetOperationService = null;
        }
    }
}
