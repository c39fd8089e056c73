/*
 * Answers POST requests with titles for a batch of topics. The JSON request body is parsed with
 * Gson into a TitlesListRequestDTO, TitleService resolves titles for its topics against the root
 * map path using the caller's JCR session, and the resulting map is written back as JSON. The
 * service reference is set and cleared through the bind and unbind methods, and parsing or
 * repository errors produce a TECHNICAL_ERROR body with status 400.
 */
package com.adobe.guides.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.dto.TitleResponseDTO;
import com.adobe.guides.dto.TitlesListRequestDTO;
import com.adobe.guides.service.TitleService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@SlingServlet(paths = "/bin/guides/title", methods = "POST", metatype = false)
public class TitleServlet extends SlingAllMethodsServlet {

    /**
     * One Gson instance handles both request parsing and response writing.
     */
    private final Gson gson = new Gson();
    private static final long serialVersionUID = -4569717503818284266L;

    private static final Logger LOG = LoggerFactory.getLogger(TitleServlet.class);

    @Reference
    public TitleService titleService;

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // The body lines are joined with no separator, which JSON parsing tolerates because
            // line breaks there are only whitespace.
            String jsonString = request.getReader().lines().collect(Collectors.joining());
            Session session = request.getResourceResolver().adaptTo(Session.class);
            // The content type is set before anything is written, so it also covers the success
            // output.
            response.setContentType("application/json;charset=utf-8");
            TitlesListRequestDTO requestDTO = gson.fromJson(jsonString, TitlesListRequestDTO.class);
            // execution time of this call is logged by LogExecutionTimeAspect
            Map<String, TitleResponseDTO> responseDTOMap =
                    this.titleService.getTitles(requestDTO.getTopics(), requestDTO.getRootMapPath(), session);
            // The map is serialized as a JSON object keyed by the strings the service returned.
            response.getWriter().print(gson.toJson(responseDTOMap));
        } catch (RepositoryException | ParserConfigurationException | DitaException | SAXException e) {
            // The client receives only a generic message, while the full exception goes to the
            // log.
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Exception encountered");
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, errorDTO.toString(), "application/json;charset=utf-8");
            LOG.error("Exception while getting title ", e);
        }


    }

    protected void bindTitleService(TitleService service) {
        this.titleService = service;
    }

    /**
     * Clears the field only when the service being unbound is the one currently held, so a late
     * unbind of an old instance does not remove a newer binding.
     */
    protected void unbindTitleService(TitleService service) {
        if (this.titleService == service) {
            this.titleService = null;
        }
    }
}
