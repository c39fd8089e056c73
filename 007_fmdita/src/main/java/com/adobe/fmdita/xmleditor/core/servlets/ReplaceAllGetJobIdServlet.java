/*
 * Looks up the job id of a replace-all operation for a repository path, served at GET
 * /bin/guides/replace/all/job. doGet first asks ReplaceAllService whether the feature is enabled,
 * then checks the path parameter and reads an optional type that defaults to an empty string. It
 * returns the id from getJobIdForAPath as a JSON value serialized by the Gson that GsonUtils
 * supplies. A disabled feature, a blank path and repository errors return 400, and other failures
 * return 500. Both references are set and cleared through bind and unbind methods.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SlingServlet} to get the replace all job id
 */
@SlingServlet(paths = "/bin/guides/replace/all/job", methods = "GET", metatype = false)
public class ReplaceAllGetJobIdServlet extends SlingAllMethodsServlet {

    /**
     * The default Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(ReplaceAllGetJobIdServlet.class);

    /**
     * Service to check if replace all feature is enabled and to look up job ids.
     */
    @Reference
    ReplaceAllService replaceAllService;

    /**
     * Supplies the Gson instance used to serialize the job id.
     */
    @Reference
    GsonUtils gsonUtils;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
        throws ServletException, IOException {

        // Null means validation passed; the path check below sets it, and a non-null value is then
        // sent as a 400.
        DxmlApiError dxmlApiError = null;
        // Starts as "" so that the catch messages can still be formatted when a failure happens
        // before the parameter is read, for example in isReplaceAllEnabled.
        String path = "";

        try {

            // The feature check comes first, so a disabled feature answers 400 even when the
            // request is otherwise valid.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);
                LOG.warn("Error : {}", error);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(error.toString());
                return;
            }

            path = request.getParameter("path");
            if (StringUtils.isBlank(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,  "path is invalid");
            }

            if (dxmlApiError != null) {
                LOG.info("Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }

            // A missing type becomes "", so the service never receives null for it.
            String type = request.getParameter("type") == null ? ""
                : request.getParameter("type");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String jobid = replaceAllService.getJobIdForAPath(path, session, type);
            // Gson writes the id as a JSON string literal, so abc becomes "abc" with quotes, and a
            // null id becomes the text null.
            String strRetVal = gsonUtils.getGson().toJson(jobid);

            response.setStatus(HttpServletResponse.SC_OK);
            // The content type is set only on success; the error branches write the DxmlApiError
            // text without one.
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().write(strRetVal);

        } catch (RepositoryException e) {
            // The path goes into the message, so the failing request can be identified from the
            // response; repository failures get a 400, unlike the 500 in the general catch.
            String message = String.format("An error occurred while fetching job id for path %s ", path);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);
            LOG.warn("Error: {}", error, e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(error.toString());
        } catch (Exception e) {
            // Any other exception, such as a missing session or a null returned by the service
            // reference, becomes a 500 with the same message.
            String message = String.format("An error occurred while fetching job id for path %s ", path);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);
            LOG.warn("Error: {}", error, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(error.toString());
        }
    }


    /**
     * The SCR runtime calls this when a ReplaceAllService is bound.
     */
    protected void bindReplaceAllService(final ReplaceAllService replaceAllService) {
        this.replaceAllService = replaceAllService;
    }

    protected void unbindReplaceAllService(final ReplaceAllService service) {
        // Clears the field only if the departing service is the one still held, so an unbind after
        // a rebind leaves the newer service in place.
        if (this.replaceAllService == service) {
            this.replaceAllService = null;
        }
    }

    /**
     * Same bind and unbind pattern as the replace-all service, applied to the GsonUtils reference.
     */
    protected void bindGsonUtils(final GsonUtils gsonUtils) {
        this.gsonUtils = gsonUtils;
    }

    protected void unbindGsonUtils(final GsonUtils utils) {
        if (this.gsonUtils == utils) {
            this.gsonUtils = null;
        }
    }
}
