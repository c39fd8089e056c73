/*
 * Handles GET on /bin/xsd2json: reads publicId, systemId and file from the request, maps the file
 * parameter to a repository path, and asks Schema2JsonUtil for the schema JSON of that node. The
 * JSON string is parsed back into an object so the success response carries structured data. Each
 * kind of failure maps to its own error code, and every error is returned as HTTP 400.
 */
package com.adobe.fmdita.resolver;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Component(service = Servlet.class, property = { "service.description = Guides Output References Servlet",
		"sling.servlet.paths=/bin/xsd2json", "sling.servlet.paths.strict=true", "sling.servlet.methods=GET" })
public class SchemaServlet extends GuidesServletBase {

    @Reference
    Schema2JsonUtil schema2Json;
    private static final String CQ_PARENTPATH = "cq:parentPath";
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Get
    public GuidesResponse getDtdRules(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        	try {
    		Session session = resourceResolver.adaptTo(Session.class);
    		// Only the first value of each parameter is used; missing ids become empty strings
    		// below, before the lookup.
    		String publicId = parameterMap.get("publicId") != null ? parameterMap.get("publicId")[0] : null;
            String systemId = parameterMap.get("systemId") != null ? parameterMap.get("systemId")[0] : null;
            String pathFromRequest = parameterMap.get("file")[0];
            // getPathToFile gives the node's path when the file parameter resolves to a node, and
            // otherwise keeps the raw parameter.
            String path = getPathToFile(pathFromRequest, session);
            // For a node in version storage, the cq:parentPath property of its jcr:content child,
            // when present, replaces the path, so the schema lookup runs against the node at that
            // stored path. Without the property the path stays at the version's "/jcr:content".
            if (path.startsWith("/jcr:system/jcr:versionStorage")) {
            	path += "/jcr:content";
            	Node jcrNode = session.getNode(path);
            	if (jcrNode.hasProperty(CQ_PARENTPATH)) {
            		path = jcrNode.getProperty(CQ_PARENTPATH).getValue().toString();
            	}
            }

            if(path==null){
                throw new ApplicationException("Exception - file path parameter missing in XHR request");
            }
            if(publicId==null)
                publicId = "";
            if(systemId==null)
                systemId = "";
            String output = schema2Json.getSchemaJSON(publicId, systemId, session.getNode(path));
    		// Both null (no matching suffix) and "" (an XSD with no global elements) end up here
    		// as an error.
    		if(StringUtils.isEmpty(output))
    			throw new ApplicationException("No elements found.");
    		else {
    			Object response = JsonUtils.getInstance().getObjectFromJsonString(output, Object.class);
    			return GuidesResponse.success(response);
    		}
        } catch(RepositoryException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.DITA_PROFILE_NOT_FOUND, e.getMessage());
            return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
        } catch (ApplicationException | IOException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.DTD_PATH_NOT_FOUND, e.getMessage());
            return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
        }  catch(SAXException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CATALOG_RESOLVER_MISSING, e.getMessage());
            return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
        } catch( Exception ex) {
        		DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
        		log.warn("Error: Unable to execute doPost in translation due to {}", error, ex);
        		return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    // Resolves through ReferenceFactory with no base reference; when no node is found the input
    // comes back unchanged.
    private String getPathToFile(String path, Session session) throws RepositoryException {
        Node srcNode = ReferenceFactory.getInstance().getReference(null, path).getNode(session);
        if(srcNode!=null)
            return srcNode.getPath();
        else
            return path;
    }

}
