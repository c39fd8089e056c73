/*
 * Serves two GET endpoints that expose content fragment models through CfService. "models" takes a
 * "path" query parameter and returns the model names configured for that folder. "model" takes
 * "cfmodel" and "cfpath" and returns that model's text fields. Both endpoints map missing
 * parameters and ResourceMissingException to 400 and every other exception to 500, with only the
 * first value of each parameter used.
 */
package com.adobe.aem.guides.article.publish.cf.servlets;

import com.adobe.aem.guides.article.publish.cf.dto.CfModelDto;
import com.adobe.aem.guides.article.publish.cf.dto.CfResponseDto;
import com.adobe.aem.guides.article.publish.cf.services.CfService;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ResourceMissingException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/bin/guides/v1/topic/contentfragment", tags = "Single Topic Publishing", authorizations = @Authorization(value = "BasicAuth"), produces = "application/json")
@BasePath(CfModelServlet.API_URL_BASE)
@Component(service = Servlet.class,
        property = {
                "service.description = Guides ContentFragment Models Servlet",
                "sling.servlet.paths=" + CfModelServlet.API_URL_BASE + "/models",
                "sling.servlet.paths=" + CfModelServlet.API_URL_BASE + "/model",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET"
        })
public class CfModelServlet extends GuidesServletBase {
    // Shared by @BasePath and the registered servlet paths; the @Get values "models" and "model"
    // must match the two path suffixes registered in the component properties.
    public static final String API_URL_BASE = "/bin/guides/v1/topic/contentfragment";
    private static final Logger log = LoggerFactory.getLogger(CfModelServlet.class);
    private static final String CONTENT_FRAGMENT_ERROR = "Error in getting content fragment model";
    @Reference
    private JsonUtils jsonUtils;

    @Reference
    private CfService cfService;

    @ApiOperation(httpMethod = "GET", value = "API to get content fragment model list", nickname = "models")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "path",
                            value = "Content Fragment Path",
                            required = true, dataType = "string", paramType = "query")
            }
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Success", response = CfResponseDto.class),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Get(value = "models")
    public GuidesResponse getContentFragmentModelList(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        try {
            // The "path" parameter is mandatory. When it is absent the service is not called and a
            // 400 is returned with INVALID_REQUEST_PARAMS.
            if (parameterMap.isEmpty() || !parameterMap.containsKey("path")) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Missing parameters for fetching content fragment models");
                return GuidesResponse.error(error, 400);
            }
            // If "path" is repeated, only its first value is used.
            String cfCreationFolderPath = parameterMap.get("path")[0];
            List<String> modelList = cfService.getAllModels(resourceResolver, cfCreationFolderPath);
            return GuidesResponse.success(modelList);
        } catch (ResourceMissingException e) {
            log.error("Error in getting content fragment models", e);
            // An exception keyed "cq:conf" means the folder exists but has no model configuration,
            // reported as CF_MODEL_CONFIG_MISSING; a missing folder gives
            // RESOURCE_DOES_NOT_EXISTS. Both return 400 with the exception's message.
            DxmlErrorCodes errorCode = "cq:conf".equals(e.getMissingKey()) ? DxmlErrorCodes.CF_MODEL_CONFIG_MISSING : DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS;
            DxmlApiError error = new DxmlApiError(errorCode, e.getMessage());
            return GuidesResponse.error(error, 400);
        } catch (Exception e) {
            log.error("Error in getting content fragment models", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting content models");
            return GuidesResponse.error(error, 500);
        }
    }

    @ApiOperation(httpMethod = "GET", value = "API to get content fragment model", nickname = "model")
    @ApiImplicitParams(
            {
                    @ApiImplicitParam(name = "cfmodel",
                            value = "Content Fragment Model",
                            required = true, dataType = "string", paramType = "query"),
                    @ApiImplicitParam(name = "cfpath",
                            value = "Content Fragment Path",
                            required = true, dataType = "string", paramType = "query")
            }
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Success", response = CfResponseDto.class),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Get(value = "model")
    public GuidesResponse getContentFragmentModel(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        try {
            // Both "cfpath" and "cfmodel" are required; if either is missing the service is not
            // called.
            if (parameterMap.isEmpty() || !parameterMap.containsKey("cfpath") || !parameterMap.containsKey("cfmodel")) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Missing parameters for fetching content fragment model");
                return GuidesResponse.error(error, 400);
            }
            // The arguments follow the service's (resolver, model, folder) order, so cfmodel comes
            // before cfpath here even though the API lists them the other way round.
            List<CfModelDto> model = cfService.getCfModel(resourceResolver, parameterMap.get("cfmodel")[0], parameterMap.get("cfpath")[0]);
            return GuidesResponse.success(model);
        } catch (ResourceMissingException e) {
            log.error("Error in getting content fragment model", e);
            // Uses the same cq:conf-key mapping as the models endpoint, so clients can tell a
            // missing configuration apart from a missing folder.
            DxmlErrorCodes errorCode = "cq:conf".equals(e.getMissingKey()) ? DxmlErrorCodes.CF_MODEL_CONFIG_MISSING : DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS;
            DxmlApiError error = new DxmlApiError(errorCode, e.getMessage());
            return GuidesResponse.error(error, 400);
        } catch (Exception e) {
            // Also covers a RepositoryException thrown when the named model does not exist, which
            // therefore comes back as 500 rather than 400.
            log.error("Error in getting content fragment model", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, CONTENT_FRAGMENT_ERROR);
            return GuidesResponse.error(error, 500);
        }
    }
}
