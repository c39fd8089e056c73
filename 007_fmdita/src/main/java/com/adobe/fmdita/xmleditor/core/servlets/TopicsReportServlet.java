/*
 * Serves a GET report for one DITA map: the `path` parameter is checked and then handed to
 * `TopicsReportService`, and the returned list of `TopicsReportDTO` entries is written out as
 * JSON. The checks run as an else-if chain, so only the first failure is reported: blank, not
 * absolute, not a map type (resolved through `ReportUtils` and `ItemType`), and finally not
 * present in the repository. Any check failure gets HTTP 400 with a `DxmlApiError` body.
 * Repository and application exceptions also get 400, and other runtime exceptions get 500. The
 * bind and unbind methods let the component runtime set and clear the two service references.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.xmleditor.dto.TopicsReportDTO;
import com.adobe.fmdita.xmleditor.services.TopicsReportService;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/report/topics", methods = "GET")
public class TopicsReportServlet extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(TopicsReportServlet.class);

    @Reference
    private TopicsReportService topicsReportService;

    /**
     * Marked transient so that serializing the servlet skips the field; the one instance serves
     * every request.
     */
    private final transient Gson gson = new Gson();

    @Reference
    ReportUtils reportUtils;

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getParameter("path");
        // The report and the existence check both use the session of the request's own resolver.
        Session session = request.getResourceResolver().adaptTo(Session.class);
        // The content type is set before any branching, so the validation failures, the success
        // path and the catch blocks all share it.
        response.setContentType("application/json;charset=utf-8");
        DxmlApiError dxmlApiError = null;
        try {
            // The cheap string checks come first. For example, "content/maps/a.ditamap" fails the
            // absolute-path check and never reaches the type lookup or the repository call.
            if (StringUtils.isBlank(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path is missing");
            } else if (!path.startsWith("/")) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                                                "Path should be an absolute path");
            } else if (!ArrayUtils.contains(ItemType.getMapType(), ItemType.fromString(reportUtils.getType(path)))) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path should be of a map");
            } else if (!session.nodeExists(path)) {
                dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist in system");
            }
            // This is the single exit for every validation failure: the first error recorded is
            // logged, and it is returned as 400.
            if (dxmlApiError != null) {
                log.error("[TopicsReportServlet] Invalid request parameters {}", dxmlApiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
                return;
            }
            // The service is given the validated path and the caller's session.
            List<TopicsReportDTO> result = topicsReportService.getReportDto(path, session);
            response.getWriter().print(gson.toJson(result));
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (RepositoryException e) {
            log.error("[TopicsReportServlet] Exception while checking node at path ", e);
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.IO_ERROR, "Repository exception encountered");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (ApplicationException e) {
            log.error("[TopicsReportServlet] Exception while getting topics report data ", e);
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Repository exception encountered");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
        } catch (RuntimeException e) {
            log.error("[TopicsReportServlet] Exception while getting topics report data ", e);
            dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal server error while processing");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    protected void bindTopicsReportService(TopicsReportService topicsReportService) {
        this.topicsReportService = topicsReportService;
    }

    /**
     * The reference is cleared only when the instance being unbound is the one held, so unbinding
     * an older instance does not wipe a newer binding.
     */
    protected void unbindTopicsReportService(TopicsReportService service) {
        if (this.topicsReportService == service) {
            this.topicsReportService = null;
        }
    }

    protected void bindReportUtils(ReportUtils reportUtils) {
        this.reportUtils = reportUtils;
    }

    /**
     * This uses the same identity check as `unbindTopicsReportService`.
     */
    protected void unbindReportUtils(ReportUtils utils) {
        if (this.reportUtils == utils) {
            this.reportUtils = null;
        }
    }
}
