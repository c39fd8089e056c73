/*
 * Starts a ditamap export as a background job and reports that job's status, answering both as
 * JSON. A POST turns the "ditamap" parameter into a node path through the injected export service.
 * It then hands that path, the baseline, the flatFS flag and the caller's user id to the service's
 * createExportJob, and serialises the DTO it gets back. A GET passes the "jobId" parameter and the
 * caller's session to the service's getExportJobStatus and serialises that DTO the same way. Both
 * handlers use the service field, which the bind and unbind methods set and clear.
 */
package com.adobe.fmdita.rest.exportditamap;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ExportDitamapDto;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ExportDitamapService;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/async-export", methods = "GET,POST", metatype = false)
public class AsyncExportDitamapServlet extends SlingAllMethodsServlet {
    @Reference
    private ExportDitamapService exportDitamapService;
    private final Logger log = LoggerFactory.getLogger(getClass());


    /**
     * The try covers path conversion, job creation and writing the JSON. An exception from any of
     * these gives a 400 with the same fixed error text, whatever the cause.
     */
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);

            final String ditamapPathInput = request.getParameter("ditamap");
            final String ditamapPath = exportDitamapService.convertInputPathToNodePath(session, ditamapPathInput);
            final String baseline = request.getParameter("baseline");
            final String flatFS = request.getParameter("flatFS");
            // The user id comes from the request's resolver, so the job is recorded for the caller
            // rather than for a service account.
            final String userId = request.getResourceResolver().getUserID();
            ExportDitamapDto exportDitamapDto = exportDitamapService.createExportJob(ditamapPath, baseline, flatFS, userId);

            Gson gson = new Gson();
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(gson.toJson(exportDitamapDto));
        }
        catch (Exception e) {
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to get configuration");
            log.warn("Error: Unable to get configuration {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(),"application/json;charset=utf-8");
        }
    }

    /**
     * There is no try/catch here, so exceptions from the service propagate out of the servlet. A
     * request without jobId reaches the service with null.
     */
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException{
        final String jobId = request.getParameter("jobId");
        Session session = request.getResourceResolver().adaptTo(Session.class);
        ExportDitamapDto exportDitamapDto =  exportDitamapService.getExportJobStatus(jobId, session);
        Gson gson = new Gson();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().println(gson.toJson(exportDitamapDto));
    }

    protected void bindExportDitamapService(ExportDitamapService exportDitamapService) {
        this.exportDitamapService = exportDitamapService;
    }
    /**
     * The field is cleared only when the instance being unbound is the one held. A late unbind of
     * an old reference therefore leaves a newer binding in place.
     */
    protected void unbindExportDitamapService(ExportDitamapService exportDitamapService) {
        if (this.exportDitamapService == exportDitamapService) {
            this.exportDitamapService = null;
        }
    }
}
