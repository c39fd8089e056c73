/*
 * Returns the state of one replace-all job as JSON for a GET that carries a jobid parameter. After
 * the enabled check on ReplaceAllService, a blank jobid gives 400. Otherwise the request's JCR
 * session and the id go to getStateOfJobByJobId, and the ReplaceAllJobResult it returns is
 * serialized with the Gson from GsonUtils. Any exception in the try block is answered with 400 and
 * a TECHNICAL_ERROR body. The bind and unbind methods set and clear both reference fields.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllJobResult;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;

import java.io.IOException;

import javax.jcr.Session;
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

@SlingServlet(paths = "/bin/guides/replace/all/status", methods = { HttpConstants.METHOD_GET }, metatype = false)
public class ReplaceAllStatusServlet extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceAllServlet.class);

    /* This is used to handle the replace All service */
    @Reference
    ReplaceAllService replaceAllService;

    /* This is used to handle gson utils */
    @Reference
    GsonUtils gsonUtils;

    /* This is a method used to get the status of a job passed as jobid as parameter */
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        // Set by the jobid check and turned into a 400 response by the if that follows.
        DxmlApiError dxmlApiError = null;
        // Holds the job id despite its name. It is declared outside the try so the catch message
        // can include it, and it is empty if the failure comes before the parameter is read.
        String path = StringUtils.EMPTY;
        try {
            // With the feature off, the request ends with 400 before the jobid is examined.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";

                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

                LOG.warn("Error : {}", error);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(error.toString());

                return;
            }
            path = request.getParameter("jobid");
            // A null, empty or whitespace-only jobid is rejected.
            if (StringUtils.isBlank(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "jobid is invalid");
            }
            if (dxmlApiError != null) {
                LOG.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // The caller's session from the resource resolver is handed to the service along with
            // the id.
            Session session = request.getResourceResolver().adaptTo(Session.class);
            ReplaceAllJobResult workflowid = this.replaceAllService.getStateOfJobByJobId(path, session);
            // The returned job result is serialized as it is and becomes the response body.
            String strRetVal = gsonUtils.getGson().toJson(workflowid);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(strRetVal);

        } catch (Exception e) {

            // In this servlet a generic failure is answered with 400, whereas the other
            // replace-all servlets answer one with 500.
            String message = String.format("An error occurred while running replace all for path %s ", path);

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}, {}", error, e.getMessage());
            LOG.debug("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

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
        // Cleared only when the departing instance is the one held, so a newer binding survives a
        // late unbind.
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
