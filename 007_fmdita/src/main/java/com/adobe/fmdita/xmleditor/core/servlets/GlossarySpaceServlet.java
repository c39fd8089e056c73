/*
 * Answers POST requests with the glossary key space of a DITA map as JSON. doPost reads the
 * sourcePath parameter and URL-decodes it with the request's charset. It resolves the path to a
 * JCR node through the session adapted from the request's resource resolver, wraps the node in a
 * MapDocument and serializes the map from getGlossaryKeySpace with the shared Gson instance. A
 * missing parameter, a missing session or any failure while loading or parsing the map ends in a
 * 400 response, sent either through sendError or as a JSON error body written by ResponseUtils.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.guides.core.exception.DitaException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * {@code GlossarySpaceServlet} responds to POST requests sent to the
 * /bin/fmdita/xmleditor/glossaryspace path.
 */
@SlingServlet(paths = {"/bin/fmdita/xmleditor/glossaryspace"}, methods = "POST", metatype = false)
public class GlossarySpaceServlet extends SlingAllMethodsServlet {

    /**
     * The default Logger
     */
    private static final Logger LOG = LoggerFactory
        .getLogger(GlossarySpaceServlet.class);
    /**
     * The Gson instance
     */
    private final static Gson GSON = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Processes POST requests.
     *
     * @param req  the sourcePath parameter is mandatory.
     * @param resp the response.
     * @throws IOException
     */
    @Override
    protected void doPost(final SlingHttpServletRequest req,
                          final SlingHttpServletResponse resp) throws IOException {
        try {
            // Falls back to UTF-8 when the client sent no charset, so the decode below always has
            // an encoding name to use.
            final String encoding = req.getCharacterEncoding() == null
                ? "UTF-8" : req.getCharacterEncoding();
            String sourcePath = req.getParameter("sourcePath");
            // Only a wholly absent parameter is rejected here; an empty or blank value is not
            // caught by this check and goes on to the repository lookup.
            if (sourcePath == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "No sourcePath specified.");
                LOG.warn(
                    "Error: GetGlossarySpace Operation, no sourcePath specified.");
                return;
            }
            // The container has already decoded the parameter once, so this second pass converts
            // any remaining "+" to a space and any remaining "%xx" sequence; for example
            // "%2Fcontent%2Fdam%2Fa.ditamap" becomes "/content/dam/a.ditamap".
            sourcePath = URLDecoder.decode(sourcePath, encoding);
            final Session session = req.getResourceResolver().adaptTo(Session.class);
            if (session != null) {
                try {
                    // getNode expects an absolute path; a path with no node behind it throws
                    // PathNotFoundException, a RepositoryException, which the inner catch turns
                    // into a 400.
                    final Node mapNode = session.getNode(sourcePath);
                    final MapDocument mapDocument = new MapDocument(mapNode);
                    // The key space is a String-to-String map, so Gson writes it as a flat JSON
                    // object, and an empty map yields "{}".
                    final Map<String, String> glossSpace = mapDocument.getGlossaryKeySpace();

                    resp.setContentType("application/json;charset=utf-8");
                    final PrintWriter writer = resp.getWriter();
                    writer.println(GSON.toJson(glossSpace));
                    resp.setStatus(HttpServletResponse.SC_OK);
                } catch (RepositoryException | SAXException | ParserConfigurationException | IOException | DitaException ex) {
                    // Covers the repository lookup, XML parsing and map processing; the failure is
                    // logged twice, once with only its message and once with the error object and
                    // the stack trace.
                    LOG.warn(
                        "GetGlossarySpace Operation: Failed to parse the map file. Make sure the file is a valid ditamap document. Error: {}",
                        ex.getMessage());
                    final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                            ex.getMessage());
                    LOG.warn("Error: {}", error, ex);
                    // A map that cannot be read or parsed is reported with the same 400 status as
                    // a bad request, with the DxmlApiError text as a JSON body.
                    ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST,
                            error.toString(), "application/json;charset=utf-8");
                }
            } else {
                // Reached when the resource resolver cannot be adapted to a JCR Session; sendError
                // is called without a message here.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                LOG.warn(
                    "Error: GetGlossarySpace Operation, could not obtain Session object.");
            }
        } catch (Exception e) {
            // Catches what the inner handler does not, such as the UnsupportedEncodingException
            // from decoding with an unknown charset name, or any runtime exception, and answers
            // with the same 400 JSON error.
            final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            LOG.warn("Error: {}", error, e);
            ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST,
                    error.toString(), "application/json;charset=utf-8");
        }
    }
}
