/*
 * Exposes two single-topic publishing endpoints under one base path. POST "aemsite" starts AEM
 * Site output for each requested topic through the injected StpOutputService. GET "status" reads
 * generation records stored under /var/dxml/metadata/outputHistory. Both endpoints adapt the
 * supplied resource resolver to a JCR session. Problems with a single item don't stop the request;
 * each item gets its own result DTO with its own status code inside a success response. The only
 * whole-request error is a missing generationID parameter.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.rest.dto.AemSiteStpOutputGenerationRequestDto;
import com.adobe.fmdita.rest.dto.GenerateOutputDto;
import com.adobe.fmdita.rest.dto.StpRequestDto;
import com.adobe.fmdita.rest.dto.StpStatusCheckerResponseDto;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.day.cq.workflow.WorkflowService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = GuidesStpOutputController.API_URL_BASE, tags = {"Single Topic Publishing"}, authorizations = {@Authorization("BasicAuth")}, produces = "application/json")
@BasePath(GuidesStpOutputController.API_URL_BASE)
@Component(service = {Servlet.class}, property = {"service.description = Guides Singletopic publish Servlet", "sling.servlet.paths=/bin/guides/v1/topic/publish/aemsite", "sling.servlet.paths=/bin/guides/v1/topic/publish/status","sling.servlet.paths.strict=true", "sling.servlet.methods=POST", "sling.servlet.methods=GET"})
public class GuidesStpOutputController extends GuidesServletBase {
    // Shared by @Api and @BasePath; if it changes, the sling.servlet.paths entries must change
    // with it.
    public static final String API_URL_BASE = "/bin/guides/v1/topic/publish";

    @Reference
    WorkflowService workflowService;

    private static final Logger log = LoggerFactory.getLogger(GuidesStpOutputController.class);

    // Performs UUID translation, payload validation, publishing and status collection for single
    // topics.
    @Reference
    private StpOutputService singleTopicPublishOutputService;

    @ApiOperation(httpMethod = "POST", value = "API to generate AEM Site for single topic", nickname = "aemsite")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(value = "AEM Site single topic publish request", required = true,
                    dataType = "com.adobe.fmdita.rest.dto.StpRequestDto", paramType = "body")})
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = GenerateOutputDto.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access")
    })
    @Post("aemsite")
    public GuidesResponse generateOutputForSingleTopicAemSite(StpRequestDto dtos,
            ResourceResolver resourceResolver) {
        Session session = resourceResolver.adaptTo(Session.class);
        List<GenerateOutputDto> responseData = new ArrayList();
        List<AemSiteStpOutputGenerationRequestDto> payload = dtos.getData();
        Iterator<AemSiteStpOutputGenerationRequestDto> iterator = payload.iterator();

        // Declared outside the loop but assigned in every branch before use, so no item's result
        // carries over to the next.
        GenerateOutputDto outputDto;
        while(iterator.hasNext()) {
            AemSiteStpOutputGenerationRequestDto inputDTO = iterator.next();
            try {
                // Runs before validation, so isValidPayload checks the payload in the form
                // transformForUuid leaves it in.
                singleTopicPublishOutputService.transformForUuid(session, inputDTO);
                // An invalid payload is never published; it gets its own 400 entry and the loop
                // moves on.
                if (!singleTopicPublishOutputService.isValidPayload(session, inputDTO)) {
                    outputDto = new GenerateOutputDto();
                    outputDto.setErrorMessage("Invalid request parameters");
                    outputDto.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
                    outputDto.setSuccess(false);
                } else {
                    outputDto = singleTopicPublishOutputService.publish(inputDTO, session);
                }
                // Sets the output name from the request on every result, overwriting any name the
                // service set, so callers can match results to their requests.
                outputDto.setOutputName(inputDTO.getOutputName());
                responseData.add(outputDto);
            } catch (RepositoryException | IOException exception) {
                log.error("Unsupported preset type, failed with error:", exception);
                outputDto = new GenerateOutputDto();
                outputDto.setErrorMessage("Unsupported preset type");
                outputDto.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
                outputDto.setSuccess(false);
                outputDto.setOutputName(inputDTO.getOutputName());
                responseData.add(outputDto);
            }
        }
        // Returns success even when every entry failed, so callers must check each entry's success
        // flag and status code.
        return GuidesResponse.success(responseData);
    }

    @ApiOperation(httpMethod = "GET", value = "API to get publishing status for a single topic", nickname = "status")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "generationID", value = "Generation ID", required = true, dataType = "string",
                    paramType = "query")
    })
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = StpStatusCheckerResponseDto.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access")
    })
    @Get("status")
    public GuidesResponse publishStatus(Map<String,String[]> requestData,
                                       ResourceResolver resourceResolver ){
        Session session = resourceResolver.adaptTo(Session.class);
        // The parameter may repeat: for example, generationID=a&generationID=b gives two entries,
        // in that order.
        String[] generationIDs = requestData.get("generationID");
        // Only an absent parameter fails the whole request; an empty or null value fails just its
        // own entry below.
        if(generationIDs == null){
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.BAD_REQUEST,"Missing request parameters"), HttpServletResponse.SC_BAD_REQUEST);
        }
        ArrayList<StpStatusCheckerResponseDto> response = new ArrayList();
        String[] ids = generationIDs;
        int length = generationIDs.length;

        for(int i = 0; i < length; ++i) {
            String generationID = ids[i];
            if (generationID != null && !generationID.isEmpty()) {
                try {
                    // Each generation ID names a child node of the output history folder.
                    String outputHistoryPath = PathUtils.appendPath("/var/dxml/metadata/outputHistory", generationID);
                    Node node = session.getNode(outputHistoryPath);
                    // A record that exists but has no outputStatus yet gets a 204 entry; otherwise
                    // the service builds the entry from the node and its status.
                    if (node.hasProperty("outputStatus")) {
                        String status = node.getProperty("outputStatus").getString();
                        response.add(singleTopicPublishOutputService.collectDataForGeneration(node, generationID, status));
                    } else {
                        response.add((new StpStatusCheckerResponseDto()).setCode(HttpServletResponse.SC_NO_CONTENT).setGenerationID(generationID));
                    }
                } catch (RepositoryException e) {
                    // An unknown ID makes getNode throw PathNotFoundException, a
                    // RepositoryException, so it ends up here as a 400 entry.
                    response.add((new StpStatusCheckerResponseDto(false)).setCode(HttpServletResponse.SC_BAD_REQUEST).setGenerationID(generationID));
                }
            } else {
                response.add((new StpStatusCheckerResponseDto(false)).setCode(HttpServletResponse.SC_BAD_REQUEST).setGenerationID(generationID));
            }
        }
        return GuidesResponse.success(response);
    }
}
