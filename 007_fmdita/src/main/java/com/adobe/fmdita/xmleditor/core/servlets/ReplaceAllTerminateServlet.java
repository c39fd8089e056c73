/*
 * Cancels a running replace-all job in answer to a POST with a jobid parameter. After checking
 * that the feature is enabled, it rejects a blank jobid with 400. It then calls
 * terminateARunningJobForAPath with the id and the request's resource resolver, and writes the
 * returned ReplaceAllJobResult as JSON using the Gson from GsonUtils. IllegalAccessException and
 * ApplicationException from the service map to 400, and any other exception maps to 500. The bind
 * and unbind methods let the component runtime set and clear both reference fields.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllJobResult;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* This is used as a terminate replace All servlet */

@SlingServlet(paths = "/bin/guides/replace/all/cancel", methods = { HttpConstants.METHOD_POST }, metatype = false)
public class ReplaceAllTerminateServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceAllServlet.class);

    /* This handles the replace All servie */
    @Reference
    ReplaceAllService replaceAllService;

    /* This handles the Gson utils */
    @Reference
    GsonUtils gsonUtils;

    /* This is a method overriden for the POST Request */
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        // Set when the jobid check fails and turned into a 400 response right after it.
        DxmlApiError dxmlApiError = null;
        // Holds the job id. It is declared outside the try so the catch messages can include it,
        // and it stays empty if the failure comes before the parameter is read.
        String path = "";

        try {
            // With the feature off, the request ends with 400 and nothing is cancelled.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";

                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

                LOG.warn("Error : {}", error);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(error.toString());

                return;
            }
            path = request.getParameter("jobid");
            // A null, empty or whitespace-only jobid is rejected before the service is called.
            if (StringUtils.isBlank(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "jobid is invalid");
            }
            if (dxmlApiError != null) {
                LOG.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }

            // The job id and the caller's resource resolver go to the service; the result it
            // returns is written back as the response body.
            ReplaceAllJobResult workflowid = this.replaceAllService.terminateARunningJobForAPath(path, request.getResourceResolver());
            String strRetVal = gsonUtils.getGson().toJson(workflowid);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(strRetVal);

        }catch(IllegalAccessException e) {

            // The service's own exception message is passed on to the client as the error text,
            // with status 400.
            String message = String.format(e.getMessage());

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());

        }catch(ApplicationException e) {

            // An ApplicationException is reported as a fetch failure for the given id, with status
            // 400.
            String message = String.format("Workflow for Path %s could not be fetched", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());

        }
        catch (Exception e) {

            // Any other exception gives 500 with the id in the message.
            String message = String.format("An error occurred while running replace all for path %s ", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            response.getWriter().write(error.toString());

        }

    }

    // The component runtime calls this to inject the replace-all service.
    @SuppressWarnings("unused")
    protected void bindReplaceAllService(ReplaceAllService replaceAllService) {
        this.replaceAllService = replaceAllService;
    }

    @SuppressWarnings("unused")
    protected void unbindReplaceAllService(ReplaceAllService service) {
        // Cleared only if the departing instance is the one held, so a replacement binding is
        // kept.
        if (this.replaceAllService == service) {
            this.replaceAllService = null;
        }
    }
    // The component runtime calls this to inject the Gson provider.
    @SuppressWarnings("unused")
    protected void bindGsonUtils(GsonUtils gsonUtils) {
        this.gsonUtils = gsonUtils;
    }

    @SuppressWarnings("unused")
    protected void unbindGsonUtils(GsonUtils utils) {
        // The same identity check, applied to the Gson provider.
        if (this.gsonUtils == utils) {
            this.gsonUtils = null;
        }
    }

}
