/*
 * Exposes one servlet path, "/bin/guides/v1/topic/contentfragment", that creates a content
 * fragment on POST and reads one on GET, delegating both to CfService with the resolver's JCR
 * session. POST binds the request body to CfRequestDto and returns the path of the created or
 * updated fragment. GET needs topicPath and cfPath query parameters and returns the fragment's
 * title, model, field mapping and the topic's publish conditions. Service exceptions become error
 * responses, with status codes chosen per exception type.
 */
package com.adobe.aem.guides.article.publish.cf.servlets;

import com.adobe.aem.guides.article.publish.cf.dto.CfDetailsDto;
import com.adobe.aem.guides.article.publish.cf.dto.CfRequestDto;
import com.adobe.aem.guides.article.publish.cf.dto.CfResponseDto;
import com.adobe.aem.guides.article.publish.cf.services.CfService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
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

@Api(value = "/bin/guides/v1/topic", tags = "Single Topic Publishing", authorizations = @Authorization(value = "BasicAuth"), produces = "application/json")
@Component(service = Servlet.class,
           property = {
			   "service.description = Guides ContentFragment Servlet",
			   "sling.servlet.paths=" + CfServlet.API_URL_BASE + "/" + CfServlet.API_URL_SUFFIX,
			   "sling.servlet.paths.strict=true",
			   "sling.servlet.methods=POST",
			   "sling.servlet.methods=GET"
           })
public class CfServlet extends GuidesServletBase {
	// Combined with the suffix this gives "/bin/guides/v1/topic/contentfragment", which is also
	// CfModelServlet's base path; that servlet registers only the "/models" and "/model" paths
	// below it.
	public static final String API_URL_BASE = "/bin/guides/v1/topic";
	public static final String API_URL_SUFFIX = "contentfragment";


	@Reference
	private CfService cfService;

	@ApiOperation(httpMethod = "POST", value = "API to create content fragment", nickname = API_URL_SUFFIX)
	@ApiImplicitParams(
			{
			 @ApiImplicitParam(value = "Content Fragment Request",
							   required = true, dataType = "com.adobe.aem.guides.article.publish.cf.dto.CfRequestDto", paramType = "body")
			}
	)
	@ApiResponses({
			@ApiResponse(code = 200, message = "Success", response = CfResponseDto.class),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access")
	})
	@Post
	public GuidesResponse createContentFragment(final CfRequestDto requestDto, ResourceResolver resourceResolver) throws RepositoryException {
		try {
			Session session = resourceResolver.adaptTo(Session.class);
			String createdCfPath = cfService.createContentFragment(session, requestDto);
			return GuidesResponse.success(new CfResponseDto().setCreatedCfPath(createdCfPath));
		} catch (ResourceExistsException e) {
			logger.warn("CF already exists", e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, e.getMessage()), 409);
		} catch (ResourceMissingException e) {
			logger.warn("Missing config or folders", e);
			// A "cq:conf" key means the destination folder has no model configuration; every other
			// missing folder, topic or model path maps to RESOURCE_DOES_NOT_EXISTS.
			DxmlErrorCodes errorCode = "cq:conf".equals(e.getMissingKey()) ? DxmlErrorCodes.CF_MODEL_CONFIG_MISSING : DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS;
			return GuidesResponse.error(new DxmlApiError(errorCode, e.getMessage()), 400);
		}
	}

	@ApiOperation(httpMethod = "GET", value = "API to get content fragment", nickname = API_URL_SUFFIX)
	@ApiImplicitParams(
			{
					@ApiImplicitParam(name = "topicPath",
							value = "Topic Path",
							required = true, dataType = "string", paramType = "query"),
					@ApiImplicitParam(name = "cfPath",
							value = "Content Fragment Path",
							required = true, dataType = "string", paramType = "query")
			}
	)
	@ApiResponses({
			@ApiResponse(code = 200, message = "Success", response = CfDetailsDto.class  ),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access")
	})
	@Get
	public GuidesResponse getContentFragment(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) throws IOException {
		// The session is obtained before parameter validation, so it is fetched even when the
		// request is rejected for missing parameters.
		Session session = resourceResolver.adaptTo(Session.class);
		try {
			if (parameterMap.isEmpty() || !parameterMap.containsKey("topicPath") || !parameterMap.containsKey("cfPath")) {
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Missing parameters for fetching Content Fragment");
				return GuidesResponse.error(error, 400);
			}
			// Only the first value of each parameter is used; topicPath selects which stored
			// reference supplies the publish conditions.
			CfDetailsDto contentFragmentDetails = cfService.getContentFragment(session, parameterMap.get("topicPath")[0], parameterMap.get("cfPath")[0]);
			return GuidesResponse.success(contentFragmentDetails);
		} catch (RepositoryException e) {
			logger.error("Error in fetching content fragment",e);
			DxmlErrorCodes errorCode = DxmlErrorCodes.RESOURCE_FETCH_ERROR;
			DxmlApiError error = new DxmlApiError(errorCode, e.getMessage());
			return GuidesResponse.error(error, 400);
		}
	}

}
