/*
 * Handles GET /bin/guides/v1/children, which returns the children of a repository folder. The
 * Guides base passes the raw query parameters as a map, along with the resource resolver.
 * getAllChildren takes the first "path" value and checks through the adapted JCR session that the
 * node exists. Only then does it ask the injected service for the list of child maps to return. A
 * blank, missing or unknown path produces a 400, and repository errors a 500.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.services.GetChildrenService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Servlet.class,
        property = { "service.description = Guides servlet to fetch all children",
                "sling.servlet.paths=/bin/guides/v1/children",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET" })
public class GetAllChildrenServlet extends GuidesServletBase {

    @Reference
    private GetChildrenService getChildrenService;

    @Get
    public GuidesResponse getAllChildren(Map<String, String[]> requestDto, ResourceResolver resourceResolver) {

        try {
            Session session = (javax.jcr.Session) resourceResolver.adaptTo(javax.jcr.Session.class);
            String[] paths = requestDto.get("path");
            String folderPath = "";
            // Only the first value of a repeated parameter is used; ?path=/a&path=/b looks up /a.
            if (paths != null && paths.length > 0) {
                folderPath = paths[0];
            }
            // The blank check runs first, so nodeExists is never called with an empty path; a path
            // that does not exist gets the same 400 as a missing one.
            if (StringUtils.isNotBlank(folderPath) && session.nodeExists(folderPath)) {
                List<Map<String, Object>> res = getChildrenService.getAllChildren(folderPath, resourceResolver);
                return GuidesResponse.success(res);
            }
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                    "Error: Source path null"), HttpServletResponse.SC_BAD_REQUEST);
        } catch (RepositoryException e) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Unable to fetch children nodes"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
