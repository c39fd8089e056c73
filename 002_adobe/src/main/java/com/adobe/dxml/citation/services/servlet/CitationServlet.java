/*
 * Serves the citation HTTP API, sending GET, POST, PUT and DELETE on one path to CitationService.
 * On activation it makes sure the citation file exists by copying a template into place. Each
 * write handler first checks its request parameter and answers 400 with a DxmlApiError body when
 * the check fails. Otherwise it answers 200 with the service result as JSON, so failures reported
 * inside a CitationsOperationDto still arrive with status 200. GET answers 500 with a
 * TECHNICAL_ERROR body when the file cannot be read or parsed.
 */
package com.adobe.dxml.citation.services.servlet;

import static com.adobe.dxml.citation.services.impl.CitationServiceImpl.CITATION_FILE_NAME;
import static com.adobe.dxml.citation.services.impl.CitationServiceImpl.CITATION_PATH;
import static com.adobe.dxml.citation.services.impl.CitationServiceImpl.CITATION_TEMPLATE_FILE;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.citation.services.api.CitationService;
import com.adobe.dxml.citation.services.dto.CitationsOperationDto;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the servlet to a fixed path rather than a resource type, for the four listed HTTP methods.
 */
@Component(service = Servlet.class,
        property = {
                "service.description=" + "Citations API",
                "sling.servlet.paths=" + "/bin/guides/v1/citations",
                "sling.servlet.methods=" + "DELETE",
                "sling.servlet.methods=" + "GET",
                "sling.servlet.methods=" + "POST",
                "sling.servlet.methods=" + "PUT",
        }
)
public class CitationServlet extends SlingAllMethodsServlet {
    @Reference
    CitationService citationService;

    @Reference
    ClosableResourceFactory closableResourceFactory;

    @Reference
    private JsonUtils jsonUtils;

    protected static final Logger log = LoggerFactory.getLogger(CitationServlet.class);

    // Runs when the component activates. The template is copied only when the citation file is
    // absent, so stored citations are not overwritten across restarts. Creating the folder path as
    // nt:folder and saving before the copy ensures the destination parent is persisted first.
    @Activate
    public void activate() throws LoginException, RepositoryException, WCMException {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session jcrSession = closableResolver.getResolver().adaptTo(Session.class);
            String fileName = CITATION_FILE_NAME;
            String citationFileAbsolutePath = CITATION_PATH + fileName;

            boolean srcNodeFoundFlag = jcrSession.nodeExists(citationFileAbsolutePath);

            if (!srcNodeFoundFlag) {
                // citation file missing: create it from the template
                JcrUtils.getOrCreateByPath(CITATION_PATH, NodeType.NT_FOLDER, jcrSession);
                jcrSession.save();

                PageManager pm = closableResolver.getResolver().adaptTo(PageManager.class);
                String srcPath = CITATION_TEMPLATE_FILE + fileName;

                // Resolved through the same service resolver, so the template must be readable by
                // that service user.
                Resource srcResource = closableResolver.getResolver().getResource(srcPath);
                String dstPath = CITATION_PATH + fileName;
                pm.copy(srcResource, dstPath, fileName, false, false);
                jcrSession.save();
            }
        }
    }

    @Override
    public void doGet(final SlingHttpServletRequest req,
                      final SlingHttpServletResponse resp) throws IOException {
        // An IOException from reading the file is not caught here and propagates out of doGet. On
        // success the body is a JSON object mapping each citation id to its fields.
        Map<String, Object> citations = null;
        try {
            citations = citationService.getAllCitations();
        } catch (RepositoryException | JSONException | LoginException e) {
            log.error("Error while getting all citations", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.getWriter().write(jsonUtils.getJson(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error while getting all citations")));
            resp.setContentType("application/json;charset=utf-8");
            return;
        }

        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(jsonUtils.getJson(citations));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void doPost(final SlingHttpServletRequest req,
                       final SlingHttpServletResponse resp) throws IOException {
        // The citations parameter may repeat, and each value must be one JSON object; an absent
        // parameter gives null, which validate rejects.
        String[] citationsJsonArray = req.getParameterValues("citations");

        // Every value is checked before any is added, so one malformed entry rejects the whole
        // request and nothing is written.
        DxmlApiError dxmlApiError = validate(citationsJsonArray);
        if (dxmlApiError != null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write(jsonUtils.getJson(dxmlApiError));
            resp.setContentType("application/json;charset=utf-8");
            return;
        }

        // Returns one DTO per input in request order; individual add failures appear only inside
        // the list.
        List<CitationsOperationDto> dtos = citationService.addCitations(Arrays.asList(citationsJsonArray));
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(jsonUtils.getJson(dtos));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void doPut(final SlingHttpServletRequest req,
                      final SlingHttpServletResponse resp) throws IOException {
        // Takes exactly one JSON object in the citation parameter, validated the same way as POST
        // entries.
        String jsonString = req.getParameter("citation");

        DxmlApiError dxmlApiError = validate(jsonString);
        if (dxmlApiError != null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write(jsonUtils.getJson(dxmlApiError));
            resp.setContentType("application/json;charset=utf-8");
            return;
        }

        CitationsOperationDto dto = citationService.replaceCitation(jsonString);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(jsonUtils.getJson(dto));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void doDelete(final SlingHttpServletRequest req,
                         final SlingHttpServletResponse resp) throws IOException {
        // Only an empty or missing id is rejected here; an unknown id is reported by the service
        // inside the DTO.
        String citationId = req.getParameter("citationId");

        if (citationId == null || citationId.isEmpty()) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.getWriter().write(jsonUtils.getJson(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "citationId is empty")));
            resp.setContentType("application/json;charset=utf-8");
            return;
        }

        CitationsOperationDto dto = citationService.deleteCitation(citationId);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(jsonUtils.getJson(dto));
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    // Returns null when the string is valid. Only a parse as a JSON object counts, so a JSON array
    // or scalar such as "[1]" is reported as invalid.
    private DxmlApiError validate(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "json string is empty");
        }
        try {
            new JSONObject(jsonString);
        } catch (JSONException e) {
            return new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "json string is invalid");
        }
        return null;
    }

    // Reports the first failing entry only. For example, values {"id":"a"} and oops give "json
    // string is invalid" for the second value. An empty array passes and leads to an empty result
    // list.
    private DxmlApiError validate(String[] jsonStrings) {
        if (jsonStrings == null) {
            return new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "json string is empty");
        }
        return Arrays.stream(jsonStrings)
                .map(jsonString -> validate(jsonString))
                .filter(dxmlApiError -> dxmlApiError != null)
                .findFirst()
                .orElse(null);
    }
}
