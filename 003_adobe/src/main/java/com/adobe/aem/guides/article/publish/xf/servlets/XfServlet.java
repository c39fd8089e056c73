/*
 * Exposes a REST endpoint at /bin/guides/v1/topic/experiencefragment that creates an experience
 * fragment on POST and returns its details on GET. Both handlers adapt the caller's
 * ResourceResolver to a JCR Session and pass it to XfService, so repository work runs with the
 * requesting user's session. POST needs two service calls in order: the template properties are
 * resolved first, then passed into creation. Known exceptions become GuidesResponse errors with a
 * DxmlApiError body; other declared exceptions propagate to the caller.
 */
package com.adobe.aem.guides.article.publish.xf.servlets;

import com.adobe.aem.guides.article.publish.xf.dto.XfDetailsDto;
import com.adobe.aem.guides.article.publish.xf.dto.XfRequestDto;
import com.adobe.aem.guides.article.publish.xf.dto.XfResponseDto;
import com.adobe.aem.guides.article.publish.xf.dto.XfTemplateRequestDto;
import com.adobe.aem.guides.article.publish.xf.services.XfService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.ResourceExistsException;
import com.adobe.guides.core.exception.ResourceMissingException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Guides Experience Fragment servlet
 */
@Api(value = XfServlet.API_URL_BASE,
        authorizations = @Authorization("BasicAuth"),
        tags = {"Single Topic Publishing"},
        produces = "application/json")
@Component(service = Servlet.class,
        property = {
                "service.description = Guides ExperienceFragment Servlet",
                "sling.servlet.paths=" + XfServlet.API_URL_BASE + "/" + XfServlet.API_URL_SUFFIX,
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST",
                "sling.servlet.methods=GET"
        })
public class XfServlet extends GuidesServletBase {
    // Together with API_URL_SUFFIX this forms the single strict servlet path; the same constants
    // also feed the Swagger annotations, so editing them moves the registered path and the
    // documented one together.
    public static final String API_URL_BASE = "/bin/guides/v1/topic";
    public static final String API_URL_SUFFIX = "experiencefragment";

    // Injected by OSGi declarative services; both handlers delegate all repository reads and
    // writes to it.
    @Reference
    private XfService xfService;

    @ApiOperation(
            httpMethod = "POST",
            value = "API to create experience fragment",
            nickname = API_URL_SUFFIX)
    @ApiImplicitParams(
            @ApiImplicitParam(
                    value = "Experience Fragment Request",
                    required = true,
                    dataType = "com.adobe.aem.guides.article.publish.xf.dto.XfRequestDto",
                    paramType = "body"
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Success", response = XfResponseDto.class),
                    @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
                    @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
                    @ApiResponse(code = 401, message = "Unauthorized Access")
            })
    @Post
    public GuidesResponse createExperienceFragment(XfRequestDto requestDto, ResourceResolver resourceResolver)
            throws RepositoryException, ApplicationException {
        // Only ResourceExistsException and ResourceMissingException are turned into responses
        // here; any other RepositoryException or ApplicationException leaves the method as
        // declared.
        try {
            Session session = resourceResolver.adaptTo(Session.class);
            // Creation takes these template properties as an argument, so this lookup must run
            // first; a missing template key surfaces here as ResourceMissingException.
            XfTemplateRequestDto xfTemplateRequestDto = xfService.getTemplateProperties(session, requestDto);
            String createdXFPath = xfService.createExperienceFragment(session, requestDto, xfTemplateRequestDto);
            // The success body carries only the path of the new fragment, which a client can pass
            // as the path parameter of the GET handler.
            return GuidesResponse.success(new XfResponseDto().setCreatedXfPath(createdXFPath));
        } catch (ResourceExistsException e) {
            logger.warn("XF already exists", e);
            // A duplicate fragment is reported as 409 rather than 400, with the exception message
            // passed straight to the client.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, e.getMessage()), 409);
        } catch (ResourceMissingException e) {
            logger.warn("Template does not exist", e);
            // String.matches needs the whole key to equal one of the three alternatives: a missing
            // "cq:template" gives XF_TEMPLATE_CONFIG_MISSING, while "cq:templates" or any other
            // key gives RESOURCE_DOES_NOT_EXISTS; both cases return 400.
            DxmlErrorCodes errorCode = e.getMissingKey().matches("cq:xfVariantType|sling:resourceType|cq:template") ?
                    DxmlErrorCodes.XF_TEMPLATE_CONFIG_MISSING :
                    DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS;
            return GuidesResponse.error(new DxmlApiError(errorCode, e.getMessage()), 400);
        }
    }

    @ApiOperation(
            httpMethod = "GET",
            value = "API to get experience fragment",
            nickname = API_URL_SUFFIX)
    @ApiImplicitParams(
            @ApiImplicitParam(
                    name = "path",
                    value = "Experience Fragment Path",
                    required = true,
                    dataType = "string",
                    paramType = "query"
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 200, message = "Success", response = XfDetailsDto.class),
                    @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
                    @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
                    @ApiResponse(code = 401, message = "Unauthorized Access")
            })
    @Get
    public GuidesResponse getExperienceFragment(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) throws IOException {
        // The session is adapted outside the try block, so only service failures below are mapped
        // to an error response.
        Session session = resourceResolver.adaptTo(Session.class);

        try {
            // Only "path" is required and any other parameters are ignored; if "path" is sent
            // several times, only its first value is used.
            if (parameterMap.isEmpty() || !parameterMap.containsKey("path")) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Wrong parameters for fetching Experience Fragment");
                return GuidesResponse.error(error, 400);
            }

            XfDetailsDto experienceFragmentDetails = xfService.getExperienceFragment(session, parameterMap.get("path")[0]);
            return GuidesResponse.success(experienceFragmentDetails);

        } catch (RepositoryException e) {
            // Every RepositoryException from the lookup is reported as a 400 with
            // RESOURCE_FETCH_ERROR rather than a 500, and the repository message is passed to the
            // client.
            logger.error("Error in fetching experience fragment", e);
            DxmlErrorCodes errorCode = DxmlErrorCodes.RESOURCE_FETCH_ERROR;
            DxmlApiError error = new DxmlApiError(errorCode, e.getMessage());
            return GuidesResponse.error(error, 400);
        }
    }
}
