/*
 * Accepts a POST that asks for a baseline's CSV download to be prepared, checks the inputs, and
 * hands the work to BaselineDownloadCsvService as a job. The path parameter is URL-decoded and may
 * be in UUID form, so BaselineUtils turns it into a repository path, and that node must then exist
 * in the caller's JCR session. The service gets the path, the baseline name, the session and the
 * caller's user ID, and returns a job result that is sent back as JSON with status 200. Every
 * failure is answered with a DxmlApiError body, with status 400 for invalid input or repository
 * errors and 500 for anything else.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineDownloadCsvService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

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

/**
 * Registered as a Sling servlet on one exact path, with strict path matching and only POST
 * allowed.
 */
@Component(
        service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Baseline Download CSV api",
                "sling.servlet.paths=" + "/bin/dxml/baseline/csv",
                "sling.servlet.paths.strict=" + true,
                "sling.servlet.methods=" + "POST"
        }
)
public class BaselineDownloadCsvController extends SlingAllMethodsServlet {

    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(BaselineObjectController.class);

    @Reference
    BaselineDownloadCsvService baselineDownloadCsvService;

    // This field is only set in activate, so it stays null until the component has been activated.
    private Gson gson;

    @Reference
    BaselineUtils baselineUtils;

    // Creates the Gson instance that doPost uses to serialize the job result.
    @Activate
    public void activate() { gson = new Gson();}

    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        DxmlApiError dxmlApiError = null;
        // The content type is set before any branch, so the error bodies written in the catch
        // blocks are also sent as UTF-8 JSON.
        response.setContentType("application/json;charset=utf-8");
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String sourcePath = request.getParameter("path");
            String baselineName = request.getParameter("baselineName");
            // The path is URL-decoded first; the decoded value may be a UUID-based path, which is
            // turned into a repository path before the existence check.
            if(StringUtils.isNotBlank(sourcePath)) {
                // The container has already decoded the parameter once, and this call decodes it a
                // second time: a value that arrives as "%2Fa%2Fb.ditamap" becomes "/a/b.ditamap".
                // URLDecoder also turns any "+" into a space.
                sourcePath = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(sourcePath, "UTF-8"), session);
            }
            // The blank check comes first, so nodeExists is never called with a blank value. A
            // path that converts to a node that does not exist gets the same 400 error as a
            // missing path.
            if(StringUtils.isBlank(sourcePath) || !session.nodeExists(sourcePath)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "source ditamap path is invalid");
            }else {
                // baselineName is only checked once the path has passed, so each request reports
                // at most one validation error.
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
            // The job is created under the resolver's user ID and through the same session that
            // was used to check the path.
            String userId = request.getResourceResolver().getUserID();
            BaselineAsyncJobResultDto downloadReportDto = baselineDownloadCsvService.createBaselineDownloadCsvJob(sourcePath,baselineName,session,userId);
            response.setStatus(SlingHttpServletResponse.SC_OK);
            response.getWriter().println(gson.toJson(downloadReportDto));
        }catch (InvalidItemStateException e){
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in creating job for download csv, invalid path ");
            log.warn("Error in creating job for download csv , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (UnsupportedEncodingException e){
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in creating job for download csv, invalid path ");
            log.warn("Error in creating job for download csv , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (DxmlResourceNotFoundException e){
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Error in creating job for download csv, invalid path "+e.resourcePath);
            log.warn("Error in creating job for download csv , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (RepositoryException e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in creating job for download csv, invalid path ");
            log.warn("Error in creating job for download csv , invalid path {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        }catch (Exception e) {
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in creating job for download csv");
            log.warn("creating job for download csv {} ", dxmlApiError, e);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }
}
