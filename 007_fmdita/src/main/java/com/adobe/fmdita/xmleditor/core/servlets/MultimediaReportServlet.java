/*
 * Serves GET /bin/guides/report/multimedia, which returns a multimedia report for a repository
 * path as JSON. doGet checks the path parameter, confirms that a node exists at the path in the
 * caller's JCR session, passes the session and path to MultimediaReportService, and serializes the
 * returned DTO list with Gson. The Felix SCR runtime uses bindReportService and
 * unbindReportService to set and clear the service field.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.MultimediaReportDTO;
import com.adobe.fmdita.xmleditor.services.MultimediaReportService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = {"/bin/guides/report/multimedia"}, methods = {"GET"})
public class MultimediaReportServlet extends SlingSafeMethodsServlet {

    // A Gson instance holds no per-call state, so this one instance is shared by all concurrent
    // requests.
    private final transient Gson gson = new Gson();

    @Reference
    private transient MultimediaReportService reportService;

    private static final Logger log = LoggerFactory.getLogger(MultimediaReportServlet.class);

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String path = request.getParameter("path");

            // Set before any branch runs, so the error bodies written below are also labeled as
            // JSON.
            response.setContentType("application/json;charset=utf-8");

            // isBlank treats null, "" and whitespace-only values alike, so "?path=%20" is rejected
            // with a 400.
            if (StringUtils.isBlank(path)) {
                final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path cannot be empty");
                response.getWriter().print(apiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // nodeExists requires a well-formed absolute path; a malformed path throws
            // RepositoryException and ends as a 500, not a 404.
            if (!session.nodeExists(path)) {
                final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "File does not exist");
                response.getWriter().print(apiError);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // The list is written as a JSON array; the response keeps the default 200 status.
            List<MultimediaReportDTO> dto = reportService.getMultimediaDTO(session, path);
            response.getWriter().write(gson.toJson(dto));

        } catch (RepositoryException e) {
            // Repository failures and other failures differ only in the log text and the error
            // message; both return 500.
            log.error("Repository exception at MultimediaServlet", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Repository exception");
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            // Catches any other failure, including runtime exceptions from the service, and
            // answers with a generic 500 message rather than the exception text.
            log.error("Some exception occurred at MultimediaServlet", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal server error while processing");
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    // The SCR runtime calls this when a MultimediaReportService is bound.
    protected void bindReportService(final MultimediaReportService reportService) {
        this.reportService = reportService;
    }

    protected void unbindReportService(final MultimediaReportService service) {
        // Clears the field only when the departing service is the one held, so an unbind that
        // arrives after a newer service was bound does not remove the newer one.
        if (this.reportService == service) {
            this.reportService = null;
        }
    }
}
