/*
 * Serves a GET report of version-revert history, scoped by a folder path, a map path, or both. The
 * request must carry at least one non-blank parameter. Both raw values, so possibly one null, go
 * to `VersionRevertReportService` along with the request's resource resolver. The resulting list
 * is serialized by `JsonUtils` and printed. If both parameters are missing the response is 400; a
 * `RepositoryException` gives 400 and any other exception gives 500, each with a `TECHNICAL_ERROR`
 * body carrying the exception message.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.VersionRevertHistory;
import com.adobe.fmdita.xmleditor.services.VersionRevertReportService;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet is registered through OSGi Declarative Services on one fixed path, for GET only.
 * Strict path matching is switched on for that path.
 */
@Component(service = Servlet.class,
        property = { "service.description=Guides Version Revert Report Servlet",
                "sling.servlet.paths=/bin/guides/v1/report/version-revert",
                "sling.servlet.methods=GET", "sling.servlet.paths.strict=true" })
public class VersionRevertReportServlet extends SlingSafeMethodsServlet {

    @Reference
    VersionRevertReportService versionRevertReportService;

    @Reference
    private JsonUtils jsonUtils;

    private static final Logger log = LoggerFactory.getLogger(VersionRevertReportServlet.class);

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // The content type is set inside the try, before any output, so the error bodies are
            // labelled the same way.
            response.setContentType("application/json;charset=utf-8");
            String folderPath = request.getParameter("folderPath");
            String mapPath = request.getParameter("mapPath");
            // A request is rejected only when both parameters are blank. For example,
            // folderPath=/content/dam/docs with no mapPath passes, and mapPath reaches the service
            // as null.
            if (StringUtils.isBlank(folderPath) && StringUtils.isBlank(mapPath)) {
                log.error("Folder path or map path is blank");
                DxmlApiError apiError =
                        new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Folder path or map path is blank");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                // The error object is printed through its `toString` form.
                response.getWriter().print(apiError);
                return;
            }
            // The service reads the history with the request's resolver, so it runs under the
            // caller's access.
            List<VersionRevertHistory> dto =
                    versionRevertReportService.getHistory(folderPath, mapPath, request.getResourceResolver());
            String outputResponse = jsonUtils.getJson(dto);
            response.getWriter().print(outputResponse);
        } catch (RepositoryException e) {
            log.error("Repository error while getting version revert report", e);
            // The exception message is sent back to the client as the error detail.
            DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            log.error("Error while getting version revert report", e);
            DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
