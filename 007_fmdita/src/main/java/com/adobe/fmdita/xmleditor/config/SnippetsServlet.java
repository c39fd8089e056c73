/*
 * Serves GET, POST and DELETE requests for the snippets of a folder profile. Each handler reads
 * the profile id from the "id" parameter and adapts the request's resource resolver to a JCR
 * Session. It then hands both to a new XmlEditorConfigManager and prints the JSON it returns with
 * status 200. Any exception is logged and becomes a 400 response whose body is a DxmlApiError with
 * the technical-error code.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths = "/bin/fmdita/config/snippets",
        methods = "GET,POST,DELETE",
        metatype = false
)
public class SnippetsServlet extends SlingAllMethodsServlet {
    /**
     * Name of the request parameter that carries the pipe-separated snippet IDs; GET and DELETE
     * both read it.
     */
    public static final String SNIPPETS = "snippets";
    @Reference
    protected SlingRepository repository;
    @Reference
    private ResourceResolverFactory resolverFactory;
    private static final Gson gson = new Gson();
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    // returns all snippets for given folder profile, if provide snippet ids list, return the respective snippets only
    // folderProfileId Id of folder profile to fetch snippets from
    // snippetsIds IDs of snippets to fetch
    // request Current request
    // response Current response
    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            // The session comes from the request's own resolver, so repository reads and writes
            // run under that resolver's session.
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String folderProfileId = request.getParameter("id");
            // A missing parameter becomes an empty string here, so the later decode and split
            // never see null on the GET path.
            String snippets = (request.getParameter(SNIPPETS) != null ? request.getParameter(SNIPPETS) : "");
            // The value is URL-decoded once more on top of the container's parameter decoding, and
            // an empty value skips the decode.
            final String strSnippetsIds = snippets.isEmpty() ? "" : URLDecoder.decode(snippets, "UTF-8");
            // The empty check matters because "".split(...) returns one empty element, not an
            // empty array. The pipe is escaped because split takes a regex, where a bare "|" would
            // split between every character. For example, "a|b" becomes ["a","b"].
            final String[] snippetsIds = strSnippetsIds.isEmpty() ? new String[0] : strSnippetsIds.split("\\|");

            XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
            JSONObject jsonObj = xmlEditorConfigManager.fetchSnippets(folderProfileId, session, snippetsIds);

            // Status and content type are set before anything is written to the writer.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(jsonObj);
        } catch (Exception e) {
            // This catches every failure, including a bad encoding in the parameters or an error
            // in the manager, and reports it as 400.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error : {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    // Provide endpoint to add a snippet
    // folderProfileId Id of folder profile to store snippets
    // snippetData List of snippets to be added
    // request Current request
    // response Current response
    @Override
    protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String folderProfileId = request.getParameter("id");
            // A missing snippetId is passed on as an empty string, not null.
            String snippetId = (request.getParameter("snippetId") != null ? request.getParameter("snippetId") : "");
            // There is no null guard on "data": if the parameter is absent, URLDecoder.decode gets
            // null and throws NullPointerException, which the catch below turns into a 400.
            String snippetData = URLDecoder.decode(request.getParameter("data"), "UTF-8");

            XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
            JSONObject jsonObj = xmlEditorConfigManager.addSnippet(folderProfileId, session, snippetId, snippetData);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(jsonObj);
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    // Provide endpoint to remove the given snippets
    // folderProfileId Id of folder profile to remove snippets
    // snippetsIds List of snippets to be removed
    // request Current request
    // response Current response
    @Override
    protected void doDelete(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        try {
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String folderProfileId = request.getParameter("id");
            // Unlike doGet, the snippets parameter is decoded without a null or empty check. If it
            // is absent, the NullPointerException ends in the 400 branch. An empty value splits
            // into one empty ID.
            final String strSnippetsIds = URLDecoder.decode(request.getParameter(SNIPPETS), "UTF-8");
            final String[] snippetsIds = strSnippetsIds.split("\\|");

            XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
            JSONObject jsonObj = xmlEditorConfigManager.deleteSnippets(folderProfileId, session, snippetsIds);

            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().println(jsonObj);
        } catch (Exception e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            log.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
    }

    /**
     * Binds the injected repository reference.
     */
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only if the service being unbound is the one currently held, so
        // unbinding an old instance does not wipe a newer binding.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        // Same identity check as unbindRepository, applied to the resolver factory.
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }
}
