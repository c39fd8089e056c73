/*
 * Exposes four publishing REST endpoints under one base path: output status (GET), starting a
 * preset's output generation (POST), incremental topic publishing (POST), and deleting output
 * history entries (DELETE). Each handler first checks its query parameters or request body and
 * returns a 400 error with a missing- or invalid-parameter code before touching the repository.
 * Only after that check does it adapt the resolver to a JCR Session and delegate to an injected
 * service. The execute and increment handlers also derive a workflow session from that same JCR
 * session, so both sessions belong to the caller's resolver.
 */
package com.adobe.aem.guides.publish.serlvets;

import com.adobe.aem.guides.publish.dtos.IncrementalPublishDto;
import com.adobe.aem.guides.publish.dtos.OutputStatusDto;
import com.adobe.aem.guides.publish.dtos.OutputsDto;
import com.adobe.aem.guides.publish.services.PublishService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.OutputGenerationRequestDTO;
import com.adobe.fmdita.rest.output.PublishOutputService;
import com.adobe.fmdita.service.OutputHistoryPurge;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Delete;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*

 Guides servlet for exposing the publishing REST APIs

 */

@Api(
    value = PublishServlet.API_URL_BASE,
    tags = { "Dita Map Publishing" },
    authorizations = @Authorization("BasicAuth"),
    produces = "application/json",
    consumes = "application/json"
)
@BasePath(PublishServlet.API_URL_BASE)
@Component(service = Servlet.class, property ={
        "service.description = Guides publish Servlet",
        "sling.servlet.paths=" + PublishServlet.API_URL_BASE + "/" + PublishServlet.STATUS,
        "sling.servlet.paths=" + PublishServlet.API_URL_BASE + "/" + PublishServlet.EXECUTE,
        "sling.servlet.paths=" + PublishServlet.API_URL_BASE + "/" + PublishServlet.INCREMENT,
        "sling.servlet.paths=" + PublishServlet.API_URL_BASE + "/" + PublishServlet.DELETE,
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=GET",
        "sling.servlet.methods=POST",
        "sling.servlet.methods=DELETE"
})
public class PublishServlet extends GuidesServletBase {

    // Joined with each of the four suffix constants below in the component's servlet path
    // registrations, and the same suffixes drive the handler annotations. With strict path
    // matching on, changing a constant moves both the registered path and the route together.
    public static final String API_URL_BASE = "/bin/guides/v1/output";
    // Query parameter for the delete endpoint; it may repeat, and every value is passed on as a
    // job id.
    public static final String API_PARAM_JOB_ID = "jobid";
    public static final String STATUS = "status";
    public static final String EXECUTE = "execute";
    // Query parameter read by both the status and delete endpoints; only its first value is used.
    public static final String API_PARAM_SRC = "mapPath";
    public static final String INCREMENT = "increment";
    public static final String DELETE = "delete";

    // Per-instance logger, used only at debug level when the increment or delete calls fail.
    protected final Logger log = LoggerFactory.getLogger(PublishServlet.class);

    // Injected OSGi service used by the status and increment handlers.
    @Reference
    PublishService publishService;

    // Used only by the execute handler to start output generation.
    @Reference
    PublishOutputService publishOutputService;

    // Used only by the delete handler.
    @Reference
    OutputHistoryPurge outputHistoryPurge;

    // Supplies a workflow session built from the caller's JCR session for the execute and
    // increment handlers.
    @Reference
    private WorkflowService workflowService;

    @ApiOperation(
        httpMethod= "GET",
        value = "This API will get the status of your generated presets. It requires map path to fetch all the associated presets generated for that map path.",
        nickname = "status")
    @ApiImplicitParams({
        // Swagger documentation only; the required check is enforced by the method body.
        @ApiImplicitParam(name = "mapPath", value = "Map Path", required = true, dataType = "string", paramType = "query")
    })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success", response = OutputStatusDto.class),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Get(STATUS)
    public GuidesResponse getPublishOutputStatus(Map<String, String[]> parameterMap, ResourceResolver resourceResolver){
        OutputsDto outputsDto;

        // Rejects the request with 400 before any repository access when the map path key is
        // absent.
        if (parameterMap.isEmpty() || !parameterMap.containsKey(API_PARAM_SRC)){
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Map path not provided in request param");
            return GuidesResponse.error(error, 400);
        }

        // If the parameter is repeated, later values are ignored.
        String src = parameterMap.get(API_PARAM_SRC)[0];
        // Suffix check is case-sensitive, so "/content/dita/guide.ditamap" passes while
        // "/content/dita/guide.DITAMAP" is rejected with INVALID_REQUEST_PARAMS.
        if (!src.endsWith(".ditamap") && !src.endsWith(".fm") && !src.endsWith(".book")){
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Path is not of a ditamap");
            return GuidesResponse.error(error, 400);
        }

        Session session = resourceResolver.adaptTo(Session.class);
        // The service reads at most 25 history entries for the map and splits them into generated
        // and queued output lists.
        outputsDto = publishService.getPublishStatus(src, session);

        return GuidesResponse.success(outputsDto);
    }

    @ApiOperation(
        httpMethod = "POST",
        value = "This API will start the execution of a preset to generate the output type of that preset. It requires the map path and preset name for execution. Optionally template path and nodejs param can be passed for certain output types.",
        nickname = "execute")
    @ApiImplicitParams({
        @ApiImplicitParam(value = "Output Generation Request", required = true, dataType = "com.adobe.fmdita.rest.dto.OutputGenerationRequestDTO", paramType = "body")
    })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success", response = GenerateOutputDto.class),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Post(EXECUTE)
    public GuidesResponse startOutputGeneration(OutputGenerationRequestDTO outputGenerationRequestDTO, ResourceResolver resourceResolver){
        // StringUtils.isEmpty treats both null and "" as missing, but a whitespace-only value
        // passes. Unlike the status endpoint, no file-suffix check is made on the map path here.
        if (StringUtils.isEmpty(outputGenerationRequestDTO.getPresetName())
                || StringUtils.isEmpty(outputGenerationRequestDTO.getMapPath())){
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Map path or output name not provided in request param");
            return GuidesResponse.error(error, 400);
        }

        Session session = resourceResolver.adaptTo(Session.class);
        // The workflow session is created from the same JCR session, so the publish runs in the
        // caller's repository context; the returned DTO becomes the response body.
        GenerateOutputDto outputDto = publishOutputService.publish(outputGenerationRequestDTO, session, workflowService.getWorkflowSession(session));
        return GuidesResponse.success(outputDto);
    }

    @ApiOperation(
        httpMethod = "POST",
        value = "This API will start the incremental generation of the topic list provided, additionally it requires map path and preset list that are to be generated. " +
            "The fullMaps attribute contains path of the map files in an array (like chunked submaps) that are needed along with their topics for incremental output generation,it is an optional attribute. " +
            "The maps attribute contains path of the map files in an array (for resolving keyspace references) that are extracted on the disk without topics, it is an optional attribute. " +
            "Nodejs is an optional parameter for this API.",
        nickname = "increment")
    @ApiImplicitParams({
        @ApiImplicitParam(value = "Incemental Publish Request", required = true, dataType = "com.adobe.aem.guides.publish.dtos.IncrementalPublishDto", paramType = "body")
    })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Post(INCREMENT)
    public GuidesResponse incrementalPublish(IncrementalPublishDto publishDto, ResourceResolver resourceResolver){
        // All three are required: a non-empty map path, at least one preset and at least one
        // topic.
        if (StringUtils.isEmpty(publishDto.getMapPath())
                || publishDto.getPresets().isEmpty()
                || publishDto.getTopics().isEmpty()){
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Parameters are missing please try again");
            return GuidesResponse.error(error, 400);
        }

        Session session = resourceResolver.adaptTo(Session.class);

        try {
            // For each preset in order, the service creates a history node, starts a
            // partial-publish workflow and saves the session. If preset "b" of ["a","b"] fails,
            // the workflow and history for "a" are already started and saved.
            publishService.startIncrementalPublish(publishDto, session, workflowService.getWorkflowSession(session));
        } catch (WorkflowException | RepositoryException e) {
            log.debug("Unable to publish incrementally due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
            return GuidesResponse.error(error, 400);
        }

        // Success carries no body; the caller only learns that the workflows were started, not
        // their outcome.
        return GuidesResponse.success(null);
    }

    @ApiOperation(
        httpMethod = "DELETE",
        value = "This API is to delete a generated output history. It requires the map path and the job id of the output history to be deleted.",
        nickname = "delete")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "mapPath", value = "Map Path", required = true, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "jobid", value = "Job Id", required = true, dataType = "array", paramType = "query")
    })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Success", response = List.class),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Delete(DELETE)
    public GuidesResponse purgeOutputHistory(Map<String, String[]> parameterMap, ResourceResolver resourceResolver){
        List<String> removedJobs;

        // Both the map path and at least one job id key must be present, otherwise 400 is returned
        // without calling the purge service.
        if (parameterMap.isEmpty() || !parameterMap.containsKey(API_PARAM_SRC) || !parameterMap.containsKey(API_PARAM_JOB_ID)){
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Map path or job id not provided in request param");
            return GuidesResponse.error(error, 400);
        }

        String mapPath = parameterMap.get(API_PARAM_SRC)[0];
        // Every repeated value is kept, so "?jobid=j1&jobid=j2" gives ["j1","j2"]. Arrays.asList
        // returns a fixed-size view over the parameter array.
        List<String> jobIds = Arrays.asList(parameterMap.get(API_PARAM_JOB_ID));
        try {
            // Returns the ids actually removed, which become the response body and may be fewer
            // than those requested.
            removedJobs = outputHistoryPurge.purgeHistoryByIds(mapPath, jobIds);
        } catch (RepositoryException | LoginException e) {
            log.debug("Deletion of output history failed due to exception: ", e);
            // Prefixes the exception message so the client sees the failure context in the error
            // payload.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, new StringBuilder().append("Failed to delete output history due to error: ").append(e.getMessage()).toString());
            return GuidesResponse.error(error, 400);
        }

        return GuidesResponse.success(removedJobs);
    }
}
