/*
 * Serves a JSON API at /bin/guides/v1/create/ditamap backed by CreateDitamapService. POST hands
 * the request DTO to the service and returns its result with the status code the service chose;
 * GET returns the status of a creation job named by the jobId parameter. Exceptions from POST are
 * mapped to error DTOs: GuidesException gives 400, UUID or name clashes give 409, and anything
 * else gives 500.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapRequestDTO;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapResponseAndStatusCodeDTO;
import com.adobe.fmdita.xmleditor.dto.CreateDitamapResponseDTO;
import com.adobe.fmdita.xmleditor.services.CreateDitamapService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.exception.UUIDExistsException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.HttpConstants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swagger metadata documents the endpoint; the Component properties register the servlet with a
 * strict path for POST and GET.
 */
@Api(
        value = CreateDitamapServlet.API_URL_BASE,
        tags = "Create Ditamap",
        authorizations = {@Authorization("BasicAuth")},
        produces = "application/json",
        consumes = "application/json")
@Component(
        service = {Servlet.class},
        property = {
                "service.description = Guides servlet to create new ditamap",
                "sling.servlet.paths=" + CreateDitamapServlet.API_URL_BASE + "/" + CreateDitamapServlet.API_URL_SUFFIX,
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=" + HttpConstants.METHOD_POST,
                "sling.servlet.methods=" + HttpConstants.METHOD_GET
        }
)
public class CreateDitamapServlet extends GuidesServletBase {

    // Combined with API_URL_SUFFIX to form the registered path "/bin/guides/v1/create/ditamap".
    public static final String API_URL_BASE = "/bin/guides/v1/create";
    public static final String API_URL_SUFFIX = "ditamap";
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    // Injected by Declarative Services; both handlers delegate to it.
    @Reference
    private CreateDitamapService createDitamapService;


    /**
     * Initiate ditamap asynchronous creation based on the information provided in CreateDitamapRequestDTO
     *
     * @param requestDTO API request
     * @param resourceResolver ResourceResolver.
     * @return GuidesResponse. Success or error response with proper status codes and message.
     */
    @ApiOperation(httpMethod = HttpConstants.METHOD_POST, value = "API to create new ditamap", nickname = API_URL_SUFFIX)
    @ApiImplicitParams({
            @ApiImplicitParam(value = "Create Ditamap Request", required = true, dataType = "com.adobe.fmdita.xmleditor.dto.CreateDitamapRequestDTO", paramType = "body")
    })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Success", response = CreateDitamapResponseDTO.class),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class)
    })
    @Post
    public GuidesResponse createDitamap(CreateDitamapRequestDTO requestDTO, ResourceResolver resourceResolver) {
        try {
            // The status code comes from the service's result rather than a fixed 200.
            CreateDitamapResponseAndStatusCodeDTO responseDTO = createDitamapService.startDitamapCreation(requestDTO, resourceResolver);
            return GuidesResponse.success(responseDTO.getDto(), responseDTO.getStatusCode());
        } catch (GuidesException e) {
            // Catches are tried in order, so a GuidesException is answered with 400 before the
            // conflict cases are checked.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.BAD_REQUEST, e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);
        } catch (UUIDExistsException e) {
            // The UUID and the clashing path are logged only; the client receives a generic
            // conflict message.
            log.error("File with same UUID {} exists at {}. Error in ditaMap creation", e.uuid , e.otherpath, e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, "UUID Exists. Error in ditaMap creation"), HttpServletResponse.SC_CONFLICT);
        } catch (ItemExistsException e) {
            log.error("File with same name exists. Error in ditaMap creation", e);
            // A name clash also yields RESOURCE_EXISTS with 409, told apart from the UUID case
            // only by the message.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_EXISTS, "File with same name exists. Error in ditaMap creation"), HttpServletResponse.SC_CONFLICT);
        } catch (Exception e) {
            log.error("Error while creating new ditamap", e);
            // Any remaining failure returns 500 with the exception's message as the error text.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Provides job status for an jobId
     *
     * @param parameterMap API request parameter map.
     * @param resourceResolver ResourceResolver.
     * @return GuidesResponse. Success or error response with proper status codes and message.
     */
    @ApiOperation(httpMethod = HttpConstants.METHOD_GET, value = "Api to get ditamap creation status", nickname = API_URL_SUFFIX)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "jobId", value = "jobId", required = true, dataType = "string", paramType = "query")
    })
    @ApiResponses({
            @ApiResponse(code = 200, message = "Success", response = CreateDitamapResponseDTO.class),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class)
    })
    @Get
    public GuidesResponse getCreateDitamapJobStatus(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {

        // Only the first jobId value is used, e.g. "?jobId=a&jobId=b" looks up job "a".
        if (!parameterMap.isEmpty() && parameterMap.containsKey("jobId")) {
            String jobId = parameterMap.get("jobId")[0];
            CreateDitamapResponseDTO response = createDitamapService.getDitamapCreationJobStatus(jobId);
            // Sent without an explicit status code, unlike the POST success path.
            return GuidesResponse.success(response);
        }

        // A request without jobId gets INVALID_REQUEST_PARAMS with status 400.
        DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Job id missing for create ditamap status");
        return GuidesResponse.error(error, HttpServletResponse.SC_BAD_REQUEST);
    }
}
