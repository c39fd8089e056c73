/*
 * Handles POST requests that create a job applying a label to a map's baseline through
 * BaselineApplyLabelService, returning the job DTO as JSON with status 200. The label and path
 * parameters are both checked first, and every failure is collected into one DxmlApiErrorsDto so a
 * client sees all problems in a single 400 response. The path is then URL-decoded and converted
 * from UUID form to a repository path before the job is requested for the calling user. A DTO
 * whose status is FAILURE yields 400. Exceptions are mapped to specific errors, with a catch-all
 * answering 500.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlApiErrorsDto;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineApplyLabelService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.InvalidItemStateException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        immediate = true,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Map Apply Label Api",
                "sling.servlet.paths=" + "/bin/dxml/map/applylabel",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST"
        })
public class MapApplyLabelController extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(MapApplyLabelController.class);

    @Reference
    BaselineApplyLabelService baselineApplyLabelService;

    @Reference
    BaselineUtils baselineUtils;

    // Created in activate and used for both the validation-error list and the successful job DTO.
    private Gson gson;

    @Activate
    public void activate(){
        this.gson = new Gson();
    }

    @Override
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    protected void doPost(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError =null;
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            String label = request.getParameter("label");
            Boolean useDirectRefs = baselineUtils.getBooleanRequestParameter(request.getParameter("useDirectRefs"));
            // Errors are accumulated instead of returning on the first one. When both label and
            // path are blank, the body holds two entries.
            List<DxmlApiError> listOfRequestParamValdiationError = new ArrayList<>();
            if(StringUtils.isBlank(label)) {
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "label is invalid"));
            }
            if(StringUtils.isBlank(sourcePath)) {
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "sourcePath  is invalid"));
            }

            if (!listOfRequestParamValdiationError.isEmpty()){
                DxmlApiErrorsDto listOfRequestParamErrors = new DxmlApiErrorsDto(listOfRequestParamValdiationError);
                // The validation list is serialized with Gson, unlike the single DxmlApiError
                // responses below, which use toString.
                String listOfErrors = gson.toJson(listOfRequestParamErrors, DxmlApiErrorsDto.class);
                log.info("Invalid request parameters {}", listOfErrors);
                response.setStatus(400);
                response.getWriter().write(listOfErrors);
                return;
            }

            // Decoding runs only after validation, so a blank path never reaches URLDecoder or the
            // UUID conversion.
            sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
            String userId = request.getResourceResolver().getUserID();

            // Only the path, label, useDirectRefs, session and user ID come from the request; the
            // remaining arguments are passed as fixed empty strings and false.
            BaselineAsyncJobResultDto baselineCreateDto = baselineApplyLabelService.createBaselineApplyLabelJob("", false, sourcePath, "", false, label, useDirectRefs, session, userId);
            // A failed job creation is reported through the DTO status rather than an exception,
            // and it is answered with CODE_ERROR, the source path and 400.
            if (baselineCreateDto.getStatus().equals(BaselineNotificationUtils.Status.FAILURE)) {
                String errorMessage = String.format("creating job for map for sourcepath %s failed ", sourcePath);
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, errorMessage);
                log.info("creating job for map for sourcepath {} failed", sourcePath);
                response.setStatus(400);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(200);
            response.getWriter().println(gson.toJson(baselineCreateDto));
        } catch (InvalidItemStateException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Baseline already in processing state "+e.getMessage());
            log.warn("Error in applying label to baseline job , invalid path {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        } catch (DxmlResourceNotFoundException e) {
            // The exception's resourcePath field is included so the client sees which path could
            // not be found.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in applying label to baseline, invalid path "+e.resourcePath);
            log.warn("Error in creating baseline job , invalid path {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException e) {
            // Other repository failures still answer 400 and carry the exception message.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in applying label to baseline to repository "+e.getMessage());
            log.warn("Error in creating baseline job {} ", dxmlApiError, e);
            response.setStatus(400);
            response.getWriter().write(dxmlApiError.toString());
        } catch (Exception e) {
            // Any other failure answers 500 and carries the exception message.
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in applying label to baseline json object "+e.getMessage());
            log.warn("Error in creating baseline job {} ", dxmlApiError, e);
            response.setStatus(500);
            response.getWriter().write(dxmlApiError.toString());
        }
    }
}
