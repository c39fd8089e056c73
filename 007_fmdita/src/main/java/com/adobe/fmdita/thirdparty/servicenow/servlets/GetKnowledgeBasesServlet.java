/*
 * Serves GET requests at /bin/guides/v1/getKnowledgeBases, returning the knowledge base names of
 * the publish profile given by the profileId parameter. The handler takes the JCR session from the
 * request's resource resolver and passes it with the profile id to ServicenowService. A request
 * without profileId gets an error response with status 404.
 */
package com.adobe.fmdita.thirdparty.servicenow.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.thirdparty.servicenow.services.ServicenowService;
import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        service = { Servlet.class },
        property = {
                "service.description = Get Knowledge Bases for Profile",
                "sling.servlet.paths=/bin/guides/v1/getKnowledgeBases",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET"
        }
)
public class GetKnowledgeBasesServlet extends GuidesServletBase {

    @Reference
    private ServicenowService servicenowService;

    private final String PROFILE_ID = "profileId";

    @Get
    public GuidesResponse getKnowledgeBases(Map<String, String[]> parameterMap, ResourceResolver resourceResolver)
            throws RepositoryException, IOException, CryptoException {
        Session session = resourceResolver.adaptTo(Session.class);
        // Only the first profileId value is used when the parameter is repeated.
        if (!parameterMap.isEmpty() && parameterMap.containsKey(PROFILE_ID)) {
            // Repository, IO and crypto exceptions from the lookup are not caught here and
            // propagate out of the handler.
            List<String> allKnowledgeBases = servicenowService.getAllKnowledgeBase(session,
                    parameterMap.get(PROFILE_ID)[0]);
            return GuidesResponse.success(allKnowledgeBases);
        }
        return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                "Invalid Publish Profile"), 404);
    }
}
