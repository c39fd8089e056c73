/*
 * Handles a POST that duplicates an existing template under a new title. The @Post method receives
 * a DuplicateTemplateRequestDto and the caller's ResourceResolver, adapts the resolver to a JCR
 * Session, and asks TemplatesConfig to copy the template at the source path. Optional title and
 * description values from the request are passed along as property overrides. The method returns
 * results as GuidesResponse objects instead of writing to the response itself.
 */
package com.adobe.fmdita.rest.templates;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.common.response.GenericApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.rest.dto.DuplicateTemplateRequestDto;
import com.adobe.fmdita.rest.dto.TemplatesProperties;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.jcr.ItemExistsException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "service.description = Templates Management Servlet",
                "sling.servlet.paths=" + "/bin/guides/v1/templates",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST"
        }
)
public class TemplatesCreationServlet extends GuidesServletBase {

    private static final Logger log = LoggerFactory.getLogger(TemplatesCreationServlet.class);

    @Reference
    JsonUtils jsonUtils;

    @Reference
    TemplatesConfig templatesConfig;

    // Only a missing path and an existing target become 400 responses here. Any other
    // RepositoryException or JsonProcessingException leaves the method through its throws clause.
    @Post
    public GuidesResponse duplicateTemplate(DuplicateTemplateRequestDto requestDto, ResourceResolver resourceResolver) throws RepositoryException, JsonProcessingException {
        try {
            // The copy runs with the requesting user's own session, taken from the resolver, so
            // that user's repository permissions apply.
            Session session = resourceResolver.adaptTo(Session.class);
            templatesConfig.duplicateTemplate(session, requestDto.getSourcePath(), requestDto.getTemplateTitle(), getJcrContentOverrides(requestDto.getTemplatesProperties()));
            // Success carries a generic status-200 body.
            return GuidesResponse.success(new GenericApiResponse(StatusUtils.getStatus200()));
        } catch (PathNotFoundException e) {
            log.error("Error in duplicating pdf template", e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);
        } catch (ItemExistsException e) {
            log.error("Error in duplicating pdf template", e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    // Builds the override map for the copy. Null properties give an empty map, so no overrides are
    // passed. "title" and "jcr:title" are separate keys, filled from separate fields.
    private Map<String, String> getJcrContentOverrides(TemplatesProperties templatesProperties) throws JsonProcessingException {
        Map<String, String> overrides = new HashMap<>();
        if(templatesProperties == null) {
            return overrides;
        }
        overrides.put("title", templatesProperties.getTitle());
        overrides.put("jcr:title", templatesProperties.getJcrTitle());
        overrides.put("description", templatesProperties.getDescription());
        // Removes the fields the caller left null, so only the values that were supplied are
        // passed on. For example, a request that sets only a title yields a single "title" entry.
        overrides.values().removeIf(Objects::isNull);
        return overrides;
    }
}
