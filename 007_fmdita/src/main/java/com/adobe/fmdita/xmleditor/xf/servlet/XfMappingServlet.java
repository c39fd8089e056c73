/*
 * Serves GET requests on the strict path /bin/guides/v1/experiencefragment/mappings. It turns
 * query parameters into an XfMappingRequestDto, asks XfMappingService for the mapping JSON, and
 * returns it parsed as an array in a success response. A missing folder profile, or a blank one
 * with global mapping, gives a 400. UnsupportedOperationException gives a 501 and
 * RepositoryException a 500, and both of these are logged; other exceptions leave the method.
 */
package com.adobe.fmdita.xmleditor.xf.servlet;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.xf.dto.XfMappingRequestDto;
import com.adobe.fmdita.xmleditor.xf.services.XfMappingService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.io.IOException;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "service.description = Guides Experience Fragment Mapping Servlet",
                "sling.servlet.paths=/bin/guides/v1/experiencefragment/mappings",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET"
        }
)
public class XfMappingServlet extends GuidesServletBase {

    private static final Logger log = LoggerFactory.getLogger(XfMappingServlet.class);

    @Reference
    private JsonUtils jsonUtils;

    @Reference
    private XfMappingService xfMappingService;

    @Get
    public GuidesResponse getMapping(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) throws IOException, RepositoryException, LoginException {
        try {
            // The profile key is required even for non-global requests, so a request without it
            // never reaches the service.
            if (!parameterMap.containsKey("selectedFolderProfile")) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Selected folder profile is required for global mapping");
                return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
            }
            String selectedFolderProfile;
            boolean isGlobalMapping = false;
            String topicPath;
            selectedFolderProfile = parameterMap.get("selectedFolderProfile")[0];
            topicPath = "";
            if (parameterMap.containsKey("topicPath")) {
                topicPath = parameterMap.get("topicPath")[0];
            }
            // Matching is case-insensitive on the first value: "True" gives true, while "1", "yes"
            // or an absent key give false.
            isGlobalMapping = parameterMap.containsKey("globalMapping") && (parameterMap.get("globalMapping")[0].equalsIgnoreCase("true"));

            // The key is present at this point, but its value may still be empty or whitespace;
            // that is rejected only when global mapping is requested.
            if (isGlobalMapping && StringUtils.isBlank(selectedFolderProfile)) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Selected folder profile is required for global mapping");
                return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
            }

             XfMappingRequestDto xfMappingRequestDto = new XfMappingRequestDto(selectedFolderProfile,isGlobalMapping,topicPath);
            String mapping = xfMappingService.getMappingJson(xfMappingRequestDto);
            // The JSON text from the service is deserialized as an array of objects, which becomes
            // the success payload.
            Object[] mappingObject = jsonUtils.getObjectFromJsonString(mapping, Object[].class);
        	return GuidesResponse.success(mappingObject);
        }
        catch (UnsupportedOperationException e) {
        	log.error(e.getMessage(),e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.UNSUPPORTED_EXCEPTION, e.getMessage());
            return GuidesResponse.error(error, HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
        catch (RepositoryException e) {
        	log.error(e.getMessage(),e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR, e.getMessage());
            return GuidesResponse.error(error, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
