/*
 * Handles POST requests that rename an asset in place, treating the rename as a move into the
 * asset's own parent folder under a new name. validateInput rejects the request with a 400 and a
 * DxmlApiError body at the first check that fails. Otherwise doPost builds the move request and
 * passes it to AssetOperationService.move, whose result sets the status and JSON body. Validation
 * refuses assets that resolve to a UUID reference. The CommonUtils instance from activate must
 * exist before validation runs.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.fmdita.xmleditor.dto.AssetMoveCopyDto;
import com.adobe.fmdita.xmleditor.dto.AssetOperationDto;
import com.adobe.fmdita.xmleditor.services.api.AssetOperationService;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Optional;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths="/bin/guides/assets/rename",methods={"POST"})
public class AssetRenameServlet  extends SlingAllMethodsServlet {

    public static final Logger log = LoggerFactory.getLogger(AssetRenameServlet.class);

    @Reference
    private AssetOperationService assetOperationService;

    // Created in activate; validateInput uses it for the add-node permission check on the parent
    // folder.
    private CommonUtils commonUtils;

    @Activate
    public void activate() {
        commonUtils = new CommonUtils();
    }

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

        String path =  request.getParameter("path");
        String fileName = request.getParameter("fileName");
        String[] adjustRefs = request.getParameterValues("adjust_reference");
        String[] publishRefs = request.getParameterValues("publish_reference");

        Optional<DxmlApiError> dxmlApiError = validateInput(request);
        if(dxmlApiError.isPresent()){
            log.info("Invalid request parameters {}", dxmlApiError.get());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.get().toString());
            return;
        }

        String userId = request.getResourceResolver().getUserID();
        // The destination parent is the source's own folder without a trailing slash:
        // "/content/dam/a/b.xml" gives "/content/dam/a", so only the name changes.
        AssetMoveCopyDto assetDuplicateDTO = new AssetMoveCopyDto.AssetMoveCopyDtoBuilder().setInitiator(userId).setDestParentPath(FilenameUtils.getFullPathNoEndSeparator(path)).setSrcPath(path).setDestFileName(fileName).setAdjustParam(adjustRefs).setPublishParam(publishRefs).build();
        AssetOperationDto assetOperationDto = null;
        // The move patches references only when Environment.isUUID() returns false.
        Boolean patchReferences = !Environment.isUUID();

        assetOperationDto = assetOperationService.move(assetDuplicateDTO, request.getResourceResolver(), patchReferences);

        // The status comes from the operation result rather than a fixed 200, so a failed rename
        // is reported with the service's code.
        response.setStatus(assetOperationDto.getWcmApiStatus());
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(new Gson().toJson(assetOperationDto));
    }

    // Checks run in order and the first failure wins: missing path or fileName, source not found,
    // new name already taken, no add-node permission on the parent, source resolved as a UUID
    // reference, then source locked. An empty Optional lets the rename go ahead.
    public Optional<DxmlApiError> validateInput(SlingHttpServletRequest request){
        String path =  request.getParameter("path");
        String fileName = request.getParameter("fileName");

        if(path == null || fileName == null) {
            return Optional.of(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path/fileName parameter is missing"));
        } else if(Boolean.FALSE.equals(assetOperationService.nodeExists(path, request.getResourceResolver()))){
            return Optional.of(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist"));
        } else {
            // getFullPath keeps the trailing slash, so "/content/dam/a/b.xml" with fileName
            // "c.xml" gives "/content/dam/a/c.xml".
            String newFilePath = FilenameUtils.getFullPath(path) + fileName;
            if(Boolean.TRUE.equals(assetOperationService.nodeExists(newFilePath, request.getResourceResolver()))){
                return Optional.of(new DxmlApiError(DxmlErrorCodes.FILE_EXISTS, "File with the name " + fileName + " exists"));
            }  else if (!commonUtils.hasAddNodesPermission(FilenameUtils.getFullPath(path), request.getResourceResolver())){
                return Optional.of(new DxmlApiError(DxmlErrorCodes.ACCESS_DENIED, "Don't have enough permissions"));
            }
            // The reference is looked up by path alone; a UuidReference result blocks the rename
            // with TECHNICAL_ERROR before the lock check runs.
            com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
            if(ref instanceof UuidReference) {
                return  Optional.of(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Cant rename " + fileName));
            }else{
                // Lock state is read through the JCR session behind the request's resource
                // resolver.
                Session session = request.getResourceResolver().adaptTo(Session.class);
                if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, true)) {
                    return Optional.of(new DxmlApiError(DxmlErrorCodes.FILE_LOCKED, "File is locked " + fileName ));
                }
            }
        }
        return Optional.empty();
    }

    protected void bindAssetOperationService(AssetOperationService assetOperationService) {
            this.assetOperationService = assetOperationService;
    }

    // Clears the field only when the unbound service is the one held, so any newer binding is
    // kept.
    protected void unbindAssetOperationService(AssetOperationService service) {
            if (this.assetOperationService == service) {
                this.assetOperationService = null;
            }
    }

}
