/*
 * Accepts POST requests that start an asynchronous job applying a version label for a baseline.
 * doPost reads the path, baseline name, topic list and label, plus three boolean flags. It checks
 * them all and sends any problems together in one DxmlApiErrorsDto with status 400. For a valid
 * request, BaselineApplyLabelService cleans up the label, the source path is URL-decoded and
 * resolved from UUID form by BaselineUtils, and createBaselineApplyLabelJob is called with the
 * requesting user's id. A FAILURE status or an exception yields an error body; otherwise the job
 * result DTO is written as JSON with status 200.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlApiErrorsDto;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineApplyLabelService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.dxml.util.common.JsonArrayUtil;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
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
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that starts a job applying a version label for a baseline.
 *
 */
@Component(service = Servlet.class, immediate = true, property = {
        "service.description" + "=DXML Baseline Apply Label Api",
        "sling.servlet.paths" + "=" + "/bin/dxml/baseline/applylabel",
        "sling.servlet.paths.strict" + "=" + "true",
        "sling.servlet.methods" + "=" + "POST"})

public class BaselineApplyLabelController extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Logger
	 */
    private final Logger log = LoggerFactory.getLogger(BaselineApplyLabelController.class);

    @Reference
    JsonArrayUtil jsonArrayUtil;

    @Reference
    BaselineApplyLabelService baselineApplyLabelService;
    
    @Reference
    BaselineUtils baselineUtils;

    // Created in activate and used for both the error list and the success body.
    private Gson gson;

    @Activate
    public void activate() {
        this.gson = new Gson();
    }


    /**
     * Validates the request and creates the apply label job for a baseline.
     */
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {

        // Declared outside the try so every catch block can fill it and write it.
        DxmlApiError dxmlApiError = null;
        // Set before any work, so error replies written by the catch blocks are also marked as
        // JSON.
        response.setContentType("application/json;charset=utf-8");
        try {
            final Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            String  baselineName = request.getParameter("baselineName");
            String versionlist	 = request.getParameter("topiclist");
            String label = request.getParameter("label");
            // Each flag is parsed from its request string by BaselineUtils. useTopicList decides
            // whether topiclist or label is the required input.
            final Boolean useTopicList= baselineUtils.getBooleanRequestParameter(
            		request.getParameter("useTopicList"));
            final Boolean versionData = baselineUtils.getBooleanRequestParameter(request.getParameter("versionData"));
            final Boolean useDirectRefs = baselineUtils.getBooleanRequestParameter(request.getParameter("useDirectRefs"));
            
            // Errors are collected instead of returned one by one, so the client sees every
            // problem in a single response.
            final List<DxmlApiError> listOfRequestParamValdiationError = new ArrayList<>();

            // For example, useTopicList=false with a blank label, a non-blank path and a blank
            // baselineName adds two errors, for label and baselinename. With useTopicList=true the
            // label is not checked, but topiclist must be non-blank.
            if (useTopicList && StringUtils.isBlank(versionlist)){
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "list of topics is invalid"));
            }
    
            if (!useTopicList && StringUtils.isBlank(label)){
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "label is invalid"));
            }
            if (StringUtils.isBlank(sourcePath)){
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "sourcePath  is invalid"));
            }
            if (StringUtils.isBlank(baselineName)){
                listOfRequestParamValdiationError.add(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "baselinename is invalid"));
            }
            if (!listOfRequestParamValdiationError.isEmpty()){
                DxmlApiErrorsDto listOfRequestParamErrors = new DxmlApiErrorsDto(listOfRequestParamValdiationError);
                String listOfErrors = this.gson.toJson(listOfRequestParamErrors, DxmlApiErrorsDto.class);
                log.info("Invalid request parameters {}", listOfErrors);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(listOfErrors);
                return;
            }
        	log.info("Cleaning up labels. version history does not allow leading and trailing spaces so trimming them {}", label);
            // Runs whatever useTopicList is, so with a topic list the label passed here may be
            // blank.
            label = baselineApplyLabelService.cleanUpLabels(label);
            log.info("Cleaned up labels {}  ", label);     
            // Decoding first lets percent-encoded paths resolve; the resolved path is also the one
            // named in the failure messages below.
            sourcePath =  baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath,"UTF-8"), session);
            // The resolver's user id is passed to job creation along with the session.
            String userId = request.getResourceResolver().getUserID();
            final BaselineAsyncJobResultDto  baselineCreateDto =
                    baselineApplyLabelService.createBaselineApplyLabelJob(
                    		versionlist,
                    		versionData,
							sourcePath, 
							baselineName,
							useTopicList, 
							label,
							useDirectRefs,
							session,
							userId);
            // Only FAILURE counts as an error, mapped to CODE_ERROR with status 400; any other
            // status is returned to the client as a success.
            if (baselineCreateDto.getStatus().equals(BaselineNotificationUtils.Status.FAILURE)){
                final String errorMessage = String.format("creating job for baseline for sourcepath %s and baselinename %s failed ", sourcePath, baselineName);
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,errorMessage );
                log.info("creating job for baseline for sourcepath {} and baselinename {}failed ",sourcePath, baselineName);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println(this.gson.toJson(baselineCreateDto));
        } catch (InvalidItemStateException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Baseline already in processing state "+e.getMessage());
            log.warn("Error in applying label to baseline job , invalid path {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (DxmlInvalidResourceException e) {
        	dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in applying label to baseline "+e.getMessage());
			log.warn("Error in creating baseline job  {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (DxmlResourceNotFoundException e) {
        	// The message names the missing path from the exception's resourcePath field, with
        	// code PATH_NOT_FOUND rather than a technical error.
        	dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in applying label to baseline, invalid path " + e.resourcePath);
			log.warn("Error in creating baseline job , invalid path {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RepositoryException re) {
        	dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in applying label to baseline to repository " + re.getMessage());
			log.warn("Error in creating baseline job {} ",  dxmlApiError, re);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (Exception e) {
        	dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in applying label to baseline json object " + e.getMessage());
			log.warn("Error in creating baseline job {} ",  dxmlApiError, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }


}
