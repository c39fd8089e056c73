/*
 * Serves GET /bin/fmdita/xmleditor/rendition, which returns the renditions and checksum of a
 * repository path as JSON. doGet checks the path parameter, then calls RenditionsService twice
 * with the same path and session, once for the renditions and once for the checksum. It stores
 * both results in a RenditionDto and serializes it with Gson. The Felix SCR runtime sets and
 * clears the service field through the bind and unbind methods.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.fmdita.xmleditor.dto.RenditionDto;
import com.adobe.fmdita.xmleditor.services.RenditionsService;
import com.google.gson.Gson;

import java.io.IOException;

import javax.annotation.Nonnull;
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

@SlingServlet(paths = {"/bin/fmdita/xmleditor/rendition"}, methods = "GET")
public class RenditionsServlet extends SlingSafeMethodsServlet {


    // Assigned through bindRenditionsService and cleared through unbindRenditionsService below.
    @Reference
    private transient RenditionsService renditionsService;

    /**
     * The default Logger
     */
    private static final Logger LOG = LoggerFactory
        .getLogger(RenditionsServlet.class);


    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request,
            @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {

        // The query parameter is named "path" and is held here as sourcePath.
        String sourcePath = request.getParameter("path");
        Session session = request.getResourceResolver().adaptTo(Session.class);
        response.setContentType("application/json;charset=utf-8");
        // The 400 body is plain text even though the content type was already set to JSON.
        if (StringUtils.isBlank(sourcePath)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().println("source path param is empty");
            LOG.warn("sourcePath param is empty");
            return;
        }

        Gson gson = new Gson();
        RenditionDto renditionDto = new RenditionDto();
        // There is no try block here, so any exception from the service propagates to the Sling
        // container instead of becoming a JSON error.
        renditionDto.setRenditions(this.renditionsService.getRenditions(sourcePath, session));
        renditionDto.setChecksum(this.renditionsService.getChecksum(sourcePath, session));
        String output = gson.toJson(renditionDto);
        response.getWriter().write(output);

    }

    // The SCR runtime calls this when a RenditionsService is bound.
    protected void bindRenditionsService(final RenditionsService renditionsService) {
        this.renditionsService = renditionsService;
    }

    protected void unbindRenditionsService(final RenditionsService service) {
        // Clears the field only when the departing service is the one held, so a late unbind of a
        // replaced service does not remove its successor.
        if (this.renditionsService == service) {
            this.renditionsService = null;
        }
    }
}
