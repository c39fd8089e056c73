/*
 * Deletes the background jobs of the replace-all feature when a POST reaches the purge path.
 * doPost first checks on the injected ReplaceAllService that the feature is enabled. It then reads
 * the optional type parameter and the user ID of the request's JCR session, and passes both to the
 * service together with the resource resolver. The component runtime sets and clears the service
 * reference through the bind and unbind methods. Every failure in the try block becomes a
 * DxmlApiError written as the response body, with a status chosen by the type of exception.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.services.ReplaceAllService;

import java.io.IOException;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Servlet cleans the sling jobs given the type.
 *
 */
@SlingServlet(paths = "/bin/guides/replace/all/jobs/purge", methods = { HttpConstants.METHOD_POST }, metatype = false)
public class ReplaceAllPurgeSlingJobs extends SlingAllMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ReplaceAllPurgeSlingJobs.class);

    /* This handles the replace all service */
    @Reference
    ReplaceAllService replaceAllService;

    /* This is a method called to handle post requests to delete jobs. */
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        try {
            // When the feature switch is off, the request ends here with 400 and a BAD_REQUEST
            // error body, before any parameter or session is read.
            if (!replaceAllService.isReplaceAllEnabled()) {
                String message = "Replace all feature has not been enabled";

                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, message);

                LOG.warn("Error : {}", error);

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                response.getWriter().write(error.toString());

                return;
            }
            // A missing type parameter becomes the empty string, so the service always receives a
            // non-null type; what an empty type selects is up to the service.
            String type = request.getParameter("type") == null ? "" : request.getParameter("type");
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // The session is used only to read the caller's user ID, which is handed to the
            // service as its user argument.
            String user = session.getUserID();
            replaceAllService.deleteSlingJobsForReplaceAll(user, request.getResourceResolver(), type);
            // On success only the status 200 and a JSON content type are set; no body is written.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
        } catch (AccessDeniedException e) {
            // AccessDeniedException is a subclass of RepositoryException, so this catch must stay
            // ahead of the RepositoryException one or the code will not compile; it maps a
            // permission failure to 403.
            String message = " An error occurred while cleaning jobs ";

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error : {}", error, e);

            response.setStatus(HttpServletResponse.SC_FORBIDDEN);

            response.getWriter().write(error.toString());

        } catch (RepositoryException e) {
            // Any other repository failure maps to 400 with a TECHNICAL_ERROR body.
            String message = "An error occurred while cleaning jobs ";

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

            response.getWriter().write(error.toString());
        } catch (Exception e) {
            // Any remaining exception from the steps above is answered with 500 and the same
            // message.
            String message = "An error occurred while cleaning jobs ";

            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, message);

            LOG.warn("Error: {}", error, e);

            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            response.getWriter().write(error.toString());

        }
    }

    // The component runtime calls this to inject the service when it becomes available.
    @SuppressWarnings("unused")
    protected void bindReplaceAllService(ReplaceAllService replaceAllService) {
        this.replaceAllService = replaceAllService;
    }

    @SuppressWarnings("unused")
    protected void unbindReplaceAllService(ReplaceAllService service) {
        // The field is cleared only if the departing service is the one currently held, so a late
        // unbind of a replaced instance does not remove its successor.
        if (this.replaceAllService == service) {
            this.replaceAllService = null;
        }
    }
}
