/*
 * Backs a bulk metadata endpoint with two operations on a shared BulkMetaDataService. GET takes a
 * path that must name an existing node and returns, as JSON, the detail entries the service builds
 * from that node's references. POST takes a JSON body with file paths, hands it to the service to
 * start a bulk update, and returns the job status DTO it gets back. Both methods set a UTF-8 JSON
 * content type and answer invalid input with 400.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.xmleditor.dto.BulkMetaDataDetailsDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataJobStatusResponseDTO;
import com.adobe.fmdita.xmleditor.dto.BulkMetadataUpdateInputDTO;
import com.adobe.fmdita.xmleditor.services.BulkMetaDataService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/guides/bulk-metadata", methods = "GET,POST", metatype = false)
public class BulkMetaDataServlet extends SlingAllMethodsServlet {
    private static final Logger LOG = LoggerFactory.getLogger(BulkMetaDataServlet.class);
    @Reference
    private BulkMetaDataService bulkMetaDataService;

    private final transient Gson gson = new Gson();

    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {
        final String path = request.getParameter("path");
        // The session is adapted before validation and used only for the existence check below.
        Session session = request.getResourceResolver().adaptTo(Session.class);
        response.setContentType("application/json;charset=utf-8");
        try {
            if (StringUtils.isBlank(path)) {
                DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Path cannot be empty");
                response.getWriter().println(apiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            // A path with no node is answered with 400, and the error is printed as the
            // DxmlApiError text rather than through Gson.
            if (!session.nodeExists(path)) {
                DxmlApiError apiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Path does not exist in system");
                response.getWriter().println(apiError);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            List<BulkMetaDataDetailsDTO> result = bulkMetaDataService.fetchRefsAndBuildDto(path,
                    request.getResourceResolver());
            response.getWriter().print(gson.toJson(result));
        } catch (RepositoryException e) {
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.IO_ERROR, "Repository exception encountered");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, errorDTO.toString(),
                    "application/json;charset=utf-8");
            LOG.error("Repository exception ", e);
        } catch (Exception e) {
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Exception encountered");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorDTO.toString(),
                    "application/json;charset=utf-8");
            LOG.error("Internal exception ", e);
        }

    }

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {
        // Created before the try so the JSON-error catch can fill it and the final print can send
        // it.
        BulkMetadataJobStatusResponseDTO dto = new BulkMetadataJobStatusResponseDTO();
        try{
            String requestData = request.getReader().lines().collect(Collectors.joining());
            Session session = request.getResourceResolver().adaptTo(Session.class);
            response.setContentType("application/json;charset=utf-8");
            // Malformed JSON throws JsonSyntaxException into the catch below; an empty body parses
            // to null and is caught by the next check.
            BulkMetadataUpdateInputDTO inputDTO = gson.fromJson(requestData, BulkMetadataUpdateInputDTO.class);
            if(inputDTO == null || CollectionUtils.isEmpty(inputDTO.getFilePaths())){
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                dto.setStatus("ERROR");
                dto.setErrorMessage("File Paths cannot be empty");
                response.getWriter().print(gson.toJson(dto));
                LOG.debug("Empty file path received");
                // Returning here skips the final print, so the error DTO already written is not
                // sent twice.
                return;
            }
            // The service's DTO replaces the placeholder, so the success body is whatever status
            // it reports.
            dto = bulkMetaDataService.processBulkUpdate(inputDTO,session);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (JsonSyntaxException e) {
            dto.setErrorMessage("Invalid data received");
            dto.setStatus("ERROR");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.error("JSON Parsing exception while creating bulkmetadata update job",e);
        }
        // Reached on success and after a syntax error, e.g. a body of {"filePaths": [ yields 400
        // with status ERROR and the message Invalid data received.
        response.getWriter().print(gson.toJson(dto));
    }



    protected void bindBulkMetaDataService(BulkMetaDataService bulkMetaDataService) {
        this.bulkMetaDataService = bulkMetaDataService;
    }

    /**
     * Clears the reference only when the unbound instance is the one currently held.
     */
    protected void unbindBulkMetaDataService(BulkMetaDataService service) {
        if (bulkMetaDataService == service) {
            bulkMetaDataService = null;
        }
    }
}
