/*
 * Handles a POST that copies an existing baseline of a map into a new baseline with a title chosen
 * by the caller. The three required parameters are checked first, and then the path is URL-decoded
 * and converted from UUID form to a repository path. BaselineDuplicateService does the copy
 * through the caller's session and returns the new baseline name, or null if it could not make the
 * copy. On success the response carries the new name and title with status 201, and the session is
 * saved so the copy is persisted.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineListInfoDto;
import com.adobe.dxml.service.BaselineDuplicateService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.servlets.annotations.SlingServletPathsStrict;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path and the POST-only method are registered through SlingServletPathsStrict instead of
 * servlet properties.
 */
@Component(service = {Servlet.class}, property = {"service.description=Baseline duplicate API"})
@SlingServletPathsStrict(
        paths = {"/bin/dxml/baseline/duplicate"},
        methods = {"POST"}
)
public class BaselineDuplicateController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(BaselineDuplicateController.class);

    // The servlet is serializable through HttpServlet, so the service references and Gson are
    // marked transient and are not serialized with it.
    @Reference
    transient BaselineDuplicateService baselineDuplicateService;
    private transient Gson gson;

    @Reference
    transient BaselineUtils baselineUtils;

    @Activate
    public void activate() {
        gson = new Gson();
    }

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        String baselineTitle = request.getParameter("newBaselineTitle");
        String path = request.getParameter("path");
        String baselineToDuplicate = request.getParameter("baselineName");

        response.setContentType("application/json;charset=utf-8");

        // All three parameters must be non-blank. This is checked before the session is obtained
        // or the path is decoded, and any blank value gets a single 400 error.
        if(StringUtils.isBlank(path) || StringUtils.isBlank(baselineTitle) || StringUtils.isBlank(baselineToDuplicate)){
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Empty input params");
            response.getWriter().write(dxmlApiError.toString());
            return;
        }
        try{
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // The path is decoded a second time after the container's own parameter decoding, then
            // converted from UUID form to a repository path.
            path = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(path, "UTF-8"), session);
            // The service returns the new baseline name, or null when the copy could not be made.
            String newBaselineName = baselineDuplicateService.duplicateBaseline(path, baselineToDuplicate, baselineTitle, session);
            if(newBaselineName != null){
                BaselineListInfoDto baselineListInfoDto = new BaselineListInfoDto();
                baselineListInfoDto.setName(newBaselineName);
                baselineListInfoDto.setTitle(baselineTitle);
                // The body holds the new name together with the title the caller supplied.
                // session.save then persists the changes the service made through this same
                // session.
                response.getWriter().write(gson.toJson(baselineListInfoDto));
                response.setStatus(SlingHttpServletResponse.SC_CREATED);
                session.save();
            }
            else {
                log.error("Could not duplicate baseline {} for map {}", baselineToDuplicate, path);
                response.setStatus(SlingHttpServletResponse.SC_NOT_IMPLEMENTED);
                response.getWriter().write("Could not duplicate baseline");
            }
        } catch (DxmlInvalidResourceException e){
            response.setStatus(SlingHttpServletResponse.SC_NOT_FOUND);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "The path is incorrect");
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            log.error("Failed to duplicate baseline {} for map {}", baselineToDuplicate, path);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in duplicating baseline from repository");
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception exception){
            log.error("Some exception occurred in duplicate baseline", exception);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
