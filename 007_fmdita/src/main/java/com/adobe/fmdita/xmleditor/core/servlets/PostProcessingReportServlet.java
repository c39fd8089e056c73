/*
 * Handles /bin/guides/v1/report/post-processing, both reporting on post-processing and starting
 * it. GET reads folderPath, startTime, reportType and mapPath, defaults the folder to /content/dam
 * and the type to ReportType.ALL, and returns the report list from PostProcessReportService as
 * JSON. POST answers 406 when getUpdatedPathsFromPostProcessJob returns any paths, which it treats
 * as a job already running. Otherwise POST parses a JSON body with a "paths" array, passes the
 * paths to runPostProcessing and answers 202. Both methods use the session adapted from the
 * request's resource resolver and report failures as DxmlApiError bodies.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.PostProcessReportDto;
import com.adobe.fmdita.xmleditor.enums.ReportType;
import com.adobe.fmdita.xmleditor.services.PostProcessReportService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {Servlet.class},
        property = {
                "service.description=Post processing report API",
                "sling.servlet.paths=/bin/guides/v1/report/post-processing",
                "sling.servlet.methods=POST",
                "sling.servlet.methods=GET"
        }
)
public class PostProcessingReportServlet extends SlingAllMethodsServlet {

    // Injected by OSGi Declarative Services before the servlet is registered and shared by both
    // request methods.
    @Reference
    private transient PostProcessReportService service;
    private final transient Gson gson = new Gson();
    // Public so that callers can build query strings with the same parameter names the servlet
    // reads.
    public static final String FOLDER_PATH_PARAM = "folderPath";
    public static final String START_TIME_PARAM = "startTime";
    public static final String REPORT_TYPE_PARAM = "reportType";
    public static final String MAP_PATH_PARAM = "mapPath";

    private static final Logger log = LoggerFactory.getLogger(PostProcessingReportServlet.class);

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            response.setContentType("application/json;charset=utf-8");

            String folderPath = request.getParameter(FOLDER_PATH_PARAM);
            String startTime = request.getParameter(START_TIME_PARAM);
            String reportType = request.getParameter(REPORT_TYPE_PARAM);
            String mapPath = request.getParameter(MAP_PATH_PARAM);

            // A missing mapPath is only logged; the null or empty value is still passed to the
            // service.
            if (StringUtils.isEmpty(mapPath)) {
                log.debug("Map path param is empty for post processing report");
            }
            // A request with no folderPath, or an empty one, reports over /content/dam.
            if (StringUtils.isEmpty(folderPath)) {
                log.debug("Folder path is empty, setting it to default value");
                folderPath = "/content/dam";
            }

            ReportType type = ReportType.ALL;

            if (StringUtils.isNotEmpty(reportType)) {
                // valueOf matches constant names exactly, so the input is upper-cased first; "all"
                // becomes ALL, while an unknown name throws IllegalArgumentException and ends as a
                // 400.
                type = ReportType.valueOf(reportType.toUpperCase());
            }
            // startTime is passed through as the raw string, or as null when absent; this servlet
            // does not parse or check it.
            List<PostProcessReportDto> result = service.getPostProcessReport(mapPath, folderPath, startTime, type, session);
            String output = gson.toJson(result);
            response.getWriter().print(output);

        } catch (IllegalArgumentException e) {
            // Catches the exception from valueOf above and any other IllegalArgumentException
            // raised in the try block, answering 400 with the exception message.
            log.error("Report type is wrong", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, e.getMessage());
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } catch (Exception e) {
            // Any other failure, including a missing session or a service error, becomes a 500
            // that carries the exception message.
            log.error("Error while fetching post processing report", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            response.setContentType("application/json;charset=utf-8");

            // Checked before the body is read, so a second start request is refused with 406 and
            // RE_POST_PROCESS_RUNNING without parsing its input.
            if (service.getUpdatedPathsFromPostProcessJob(session).size() > 0) {
                log.info("Post processing job is already running");
                final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.RE_POST_PROCESS_RUNNING, "Post processing job is already running");
                response.getWriter().print(apiError);
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                return;
            }

            // Lines are joined with no separator; JSON still parses, because a line break between
            // tokens is only whitespace.
            String requestData = request.getReader().lines().collect(Collectors.joining());

            // A malformed body throws JSONException, which is caught below and answered with 400.
            JSONObject input = new JSONObject(requestData);

            // getJSONArray throws JSONException when "paths" is missing or is not an array, which
            // also leads to a 400.
            JSONArray array = input.getJSONArray("paths");

            List<String> paths = new ArrayList<>();
            // Copies the entries in order; an empty array gives an empty list, which is still
            // passed on to the service.
            for (int i = 0; i < array.length(); i++) {
                paths.add(array.getString(i));
            }
            service.runPostProcessing(paths, session);

            // 202 is sent once runPostProcessing returns without throwing; no body is written on
            // success.
            response.setStatus(HttpServletResponse.SC_ACCEPTED);

        } catch (JSONException e) {
            log.error("JSONException while parsing", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, e.getMessage());
            // In this branch the status is set before the body is written, unlike the other error
            // branches.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().print(apiError);
        } catch (Exception e) {
            // Shares its log text with the GET handler, so a POST failure is logged as an error
            // fetching the report.
            log.error("Error while fetching post processing report", e);
            final DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            response.getWriter().print(apiError);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
