/*
 * Returns as JSON the enumeration definitions that SubjectSchemeDocumentService finds for a DITA
 * map. The GET takes a URL-encoded rootmap parameter and an optional type, which defaults to PATH.
 * It decodes the rootmap and converts it into a resource path with PathConverter for the request's
 * JCR session, then checks that the node exists before loading it and passing it to the service.
 * The resulting list is serialized with a new Gson and sent through ResponseUtils. A blank
 * rootmap, a missing session or a map that cannot be resolved each get their own 400 error body;
 * parse and repository failures also give 400, and anything else gives 500.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.xmleditor.services.SubjectSchemeDocumentService;
import com.adobe.guides.core.exception.DitaException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@SlingServlet(
        paths = "/bin/aem/guides/xmleditor/subjectscheme/enumdefs",
        methods = {"GET"}
)
public class SubjectSchemeEnumerationDefinitionServlet extends SlingAllMethodsServlet{

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // The component runtime sets this field through the bind method below and clears it through
    // unbind.
    @SuppressWarnings("unused")
    @Reference
    SubjectSchemeDocumentService subjectSchemeDocumentService;

    @Override
    protected void doGet(final SlingHttpServletRequest request,
                         final SlingHttpServletResponse response) throws IOException {

        // The content type is set before anything else, so both success and error bodies are
        // marked as JSON.
        response.setContentType("application/json;charset=utf-8");
        try{
            Session session = request.getResourceResolver().adaptTo(Session.class);
            String rootmap = request.getParameter("rootmap");
            String type = request.getParameter("type");
            // A blank type means PATH, which adds the direct nodeExists check on the raw rootmap
            // further down.
            if(StringUtils.isBlank(type)) {
                type = "PATH";
            }
            Node mapNode = null;
            // Both a session and a rootmap are needed. Otherwise the two else branches report what
            // is missing; a blank rootmap is reported first even when the session is also null.
            if(session != null && StringUtils.isNotBlank(rootmap)) {
                // The parameter is URL-decoded once more, so a value arriving as
                // %2Fmaps%2Fa.ditamap becomes /maps/a.ditamap, and any plus sign becomes a space.
                rootmap = URLDecoder.decode(rootmap, StandardCharsets.UTF_8.toString());
                // The decoded string is wrapped in a Reference, and the PathConverter visitor
                // built for this session turns it into a reference whose resource path can be
                // looked up.
                com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, rootmap);

                ref = (com.adobe.fmdita.uuid.Reference) ref.accept((ReferenceVisitor) PathConverter.getinstance(session));

                // For type PATH the raw rootmap must itself exist as a node. For every type, the
                // converted reference must be non-null and its resource path must exist, so any
                // other type is checked only on the converted path.
                if(("PATH".equals(type) && !session.nodeExists(rootmap)) || (ref == null || !session.nodeExists(ref.getResourcePath()))) {
                    DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Unable to find rootmap file");
                    logger.warn("Unable to find rootmap file");
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.getWriter().write(error.toString());
                } else {
                    // The node is loaded from the converted resource path, not from the raw
                    // rootmap string.
                    mapNode = session.getNode(ref.getResourcePath());
                    List<EnumerationDef> enumDefs =  new ArrayList<>();
                    enumDefs = this.subjectSchemeDocumentService.getAllEnumerationDefinitions(mapNode);

                    // The list is serialized with a plain Gson instance and sent through
                    // ResponseUtils.sendSuccessResponse.
                    ResponseUtils.sendSuccessResponse(response, new Gson().toJson(enumDefs));
                }
            } else if (StringUtils.isBlank(rootmap)) {
                // Reached whenever rootmap is blank, whether or not a session was obtained.
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Error: Source Path null");
                logger.warn("Source Path is null. Please provide a valid source path.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(error.toString());
            } else {
                // Reached only when rootmap is present but the resolver could not be adapted to a
                // session.
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error: EnumerationDefinition Operation, could not obtain Session object.");
                logger.warn("Error: EnumerationDefinition Operation, could not obtain Session object.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(error.toString());
            }
        } catch (RepositoryException | SAXException | ParserConfigurationException | IOException | XPathExpressionException | DitaException ex) {
            // Repository, XML parsing, XPath, IO and DITA failures are all reported as a map that
            // could not be parsed, with status 400; only the exception message is logged.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Unable to parse the map file.");
            logger.warn("EnumerationDefinition Operation: Failed to parse the map file. Make sure the file is a valid ditamap document. Error: {}", ex.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(error.toString());
        } catch(Exception e) {
            // Any other exception is logged with its stack trace and answered with 500.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Internal error in getting enumeration definitions");
            logger.error("Error in getting enumeration definitions", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(error.toString());
        }
    }

    // The component runtime calls this to inject the subject scheme service.
    @SuppressWarnings("unused")
    protected void bindSubjectSchemeDocumentService(SubjectSchemeDocumentService subjectSchemeDocumentService) {
        this.subjectSchemeDocumentService = subjectSchemeDocumentService;
    }

    @SuppressWarnings("unused")
    protected void unbindSubjectSchemeDocumentService(SubjectSchemeDocumentService service) {
        // Cleared only if the departing instance is the one held, so a newer binding is not
        // removed.
        if (this.subjectSchemeDocumentService == service) {
            this.subjectSchemeDocumentService = null;
        }
    }
}
