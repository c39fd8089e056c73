/*
 * Handles a GET that returns a dynamic baseline for a map path and baseline name, through
 * BaselineDynamicService. The isSync flag is parsed and passed on unchanged to the service. After
 * validation, the path is URL-decoded and converted from UUID form, then wrapped with the name in
 * a BaselineDao and sent to the service with the session and the caller's user ID. A null result
 * or one whose status is FAILURE gets a 400 error, and any other result is returned as JSON with
 * status 200.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineDynamicService;
import com.adobe.dxml.util.BaselineNotificationUtils;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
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
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only GET is registered on this exact path.
 */
@Component(
        service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Baseline Object Api for Dynamic baselines",
                "sling.servlet.paths=" + "/bin/dxml/baseline/dynamic",
                "sling.servlet.paths.strict=" + true,
                "sling.servlet.methods=" + "GET"
        }
)
public class BaselineDynamicBaselineController extends SlingAllMethodsServlet {


    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(BaselineDynamicBaselineController.class);

    @Reference
    private BaselineDynamicService baselineDynamicService;

    @Reference
    private BaselineUtils baselineUtils;

    private Gson gson;

    @Activate
    public void activate() { gson = new Gson(); }


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            String baselineName = request.getParameter("baselineName");
            // isSync is read through BaselineUtils and is not used by the controller except to
            // pass it to the service.
            Boolean isSync = baselineUtils.getBooleanRequestParameter(request.getParameter("isSync"));
            // The path is checked before the name, and the name is only checked once the path is
            // present, so each request reports at most one error.
            if(StringUtils.isBlank(sourcePath)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "source ditamap path is invalid");
            }else {
                if(StringUtils.isBlank(baselineName)) {
                    dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "baselineName is invalid");
                }
            }
            if(dxmlApiError != null){
                log.info("Invalid request parameters {}",dxmlApiError);
                response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // Decoding and conversion happen after the blank check, so that check sees the raw
            // parameter. No node-existence check is done here, so a bad path is only rejected
            // through the exceptions caught below.
            sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
            // The third constructor argument is always true for this endpoint.
            BaselineDao baselineDao = new BaselineDao(sourcePath,baselineName,true);
            String userId = request.getResourceResolver().getUserID();
            BaselineAsyncJobResultDto baselineCreateDto = baselineDynamicService.getDynamicBaseline(baselineDao,session, userId, isSync);
            // The null check comes first, so getStatus is only called on a non-null result. Both
            // cases return CODE_ERROR with status 400, and the message includes the converted path
            // and the baseline name.
            if(baselineCreateDto == null  || baselineCreateDto.getStatus().equals(BaselineNotificationUtils.Status.FAILURE)){
                String errorMessage = String.format("creating job for baseline for sourcepath %s and baselinename %s failed ",sourcePath,baselineName);
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, errorMessage);
                log.info("creating job for baseline failed {}",dxmlApiError);
                response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // A successful result is serialized with the Gson instance created in activate.
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.getWriter().println(gson.toJson(baselineCreateDto));
        }catch (DxmlResourceNotFoundException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in getting baseline, invalid path "+e.resourcePath);
            log.warn("Error in getting baseline json object , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, "Error in getting baseline from repository");
            log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting baseline json object");
            log.warn("Error in getting baseline json object {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

}
