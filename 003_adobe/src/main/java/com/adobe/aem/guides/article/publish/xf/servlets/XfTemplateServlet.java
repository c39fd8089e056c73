/*
 * Serves GET /bin/guides/v1/experiencefragment/templates, which returns the set of template
 * strings that XfTemplateService finds for a given path. The handler checks for the path
 * parameter, adapts the resolver to the caller's JCR Session, and delegates the lookup. A missing
 * resource or template setting becomes a 400 with an error code chosen from the missing key, the
 * same mapping used by the experience fragment servlet.
 */
package com.adobe.aem.guides.article.publish.xf.servlets;

import com.adobe.aem.guides.article.publish.xf.services.XfTemplateService;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ResourceMissingException;

import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "service.description = Guides Experience Fragment Templates Servlet",
                "sling.servlet.paths=/bin/guides/v1/experiencefragment/templates",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET"
        })
public class XfTemplateServlet extends GuidesServletBase {
    private static final Logger log = LoggerFactory.getLogger(XfTemplateServlet.class);

    @Reference
    private JsonUtils jsonUtils;

    @Reference
    private XfTemplateService xfTemplateService;

    @Get
    public GuidesResponse getTemplates(Map<String, String[]> parameterMap, ResourceResolver resourceResolver)
            throws RepositoryException {
        // The lookup runs with the requesting user's session, so the templates returned depend on
        // what that user can read.
        Session session = resourceResolver.adaptTo(Session.class);

        try {
            // Requests without "path" get a 400 before the service is called; extra parameters are
            // ignored.
            if (parameterMap.isEmpty() || !parameterMap.containsKey("path")) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Wrong parameters for fetching Experience Fragment Templates");
                return GuidesResponse.error(error, 400);
            }

            // Only the first "path" value is used. A RepositoryException from this call is not
            // caught and leaves the method as declared.
            Set<String> allTemplates = xfTemplateService.getAllTemplates(session, parameterMap.get("path")[0]);
            return GuidesResponse.success(allTemplates);
        } catch (ResourceMissingException e) {
            // The key must match one alternative exactly: "sling:resourceType" gives
            // XF_TEMPLATE_CONFIG_MISSING, and any other missing key gives
            // RESOURCE_DOES_NOT_EXISTS.
            log.error("Error in getting experience fragment templates", e);
            DxmlErrorCodes errorCode = e.getMissingKey().matches("cq:xfVariantType|sling:resourceType|cq:template") ?
                    DxmlErrorCodes.XF_TEMPLATE_CONFIG_MISSING :
                    DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS;
            DxmlApiError error = new DxmlApiError(errorCode, e.getMessage());
            return GuidesResponse.error(error, 400);
        }
    }
}
