/*
 * Exposes two GET endpoints under /bin/guides/v1 for the peer links of a map. map/peers validates
 * the request, resolves the map to a path, starts a GetPeerLinksProcess on the executor and
 * returns at once with STARTED and a random job id. map/peers/status takes that id as jobid and
 * returns whatever PeerLinkService reads from the job's node. A client therefore calls the first
 * endpoint once and polls the second until the status is SUCCEEDED or ERROR.
 */
package com.adobe.fmdita.xmleditor.peerlinks.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.reports.visitors.PeerVisitor;
import com.adobe.fmdita.xmleditor.peerlinks.dto.JobStatusResponseDto;
import com.adobe.fmdita.xmleditor.peerlinks.services.GetPeerLinksProcess;
import com.adobe.fmdita.xmleditor.peerlinks.services.PeerLinkService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = PeerLinksServlet.API_URL_BASE, tags = "Assets", authorizations = { @Authorization("BasicAuth") }, produces = "application/json", consumes = "application/json")
@BasePath(PeerLinksServlet.API_URL_BASE)
@Component(service = Servlet.class, property = {
        "service.description = Guides Servlet to fetch peer links for a map",
        "sling.servlet.paths=" + PeerLinksServlet.API_URL_BASE + "/"+ PeerLinksServlet.MAP_PEER,
        "sling.servlet.paths=" + PeerLinksServlet.API_URL_BASE + "/"+ PeerLinksServlet.MAP_PEER_JOB_STATE,
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=POST",
        "sling.servlet.methods=GET" })
public class PeerLinksServlet extends GuidesServletBase{

    static final String API_URL_BASE = "/bin/guides/v1";
    public static final String MAP_PEER = "map/peers" ;
    public static final String MAP_PEER_JOB_STATE = "map/peers/status" ;

    private static final Logger log =
            LoggerFactory.getLogger(PeerLinksServlet.class);

    public static final String JOB_ID = "jobid";

    // Component factory declared by GetPeerLinksProcess under the same name; each newInstance call
    // creates a new job object with its references injected.
    @Reference(target = "(component.factory=getPeerExecutionFactory)")
    private transient ComponentFactory factory;

    // Runs the jobs, so the request thread returns before the traversal ends.
    @Reference
    private transient ExecutorService executorService;

    @Reference
    private transient PeerLinkService peerLinkService;

    @ApiOperation(httpMethod = "GET", value = "Api to start a thread to get all peer links of a map", nickname = MAP_PEER)

    @ApiImplicitParams({
            @ApiImplicitParam(name = "map", value = "map", required = true, dataType = "string",
                    paramType = "query"),
            @ApiImplicitParam(name = "type", value = "type", required = true, dataType = "string",
            paramType = "query", allowableValues = "PATH,UUID"),
                    @ApiImplicitParam(name = "baseline", value = "baseline", dataType = "string",
                    paramType = "query")
    })

    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "Success", response = JobStatusResponseDto.class),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class) })
    @Get(MAP_PEER)
    public GuidesResponse getAllPeerLinks(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        try {

            // On a system not using UUIDs, both endpoints answer 400 with FORBIDDEN_EXCEPTION
            // before any other check runs.
            if(!Environment.isUUID()){
                return GuidesResponse
                    .error(new DxmlApiError(DxmlErrorCodes.FORBIDDEN_EXCEPTION, "Peer links is not valid for NON UUID systems "), 400);
            }

            // session
            Session session = resourceResolver.adaptTo(Session.class);
            if (session == null) {
                return GuidesResponse
                        .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid Session "), 500);
            }
            // validate map
            if (!parameterMap.containsKey("map") || StringUtils.isBlank(parameterMap.get("map")[0])) {
                return GuidesResponse
                        .error(new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Missing map parameter"),
                                400);
            }
            // Only the first value of a repeated parameter is used.
            String map = parameterMap.get("map")[0];

            // validate type
            ReferenceType type = ReferenceType.PATH;
            // Without a type parameter the map is treated as a path; with one, getTypeOfReference
            // falls back to PATH on any failure.
            if (parameterMap.containsKey("type")) {
                String typeString = parameterMap.get("type")[0];
                type = getTypeOfReference(typeString);
            }

            // get path
            map = peerLinkService.getAssetPath(type, map, session);

            // check for map
            if (!session.nodeExists(map)) {
                // The existence check runs on the path after UUID resolution, so it validates the
                // resolved map rather than the raw parameter.
                return GuidesResponse
                        .error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Invalid map"), 400);
            }

            // get baseline
            String baseline = "";
            // A missing baseline stays empty, and the job then takes its non-baseline traversal,
            // because it tests for a non-blank baseline.
            if (parameterMap.containsKey("baseline")) {
                baseline = parameterMap.get("baseline")[0];
            }

            // The random UUID is both the id the client polls with and the name of the job's
            // status node.
            String processId = UUID.randomUUID().toString();
            // Setting fields on a per-request instance keeps concurrent jobs from sharing map,
            // baseline or resolver.
            ComponentInstance componentInstance = factory.newInstance(null);
            GetPeerLinksProcess process = (GetPeerLinksProcess) componentInstance.getInstance();
            process.setProcessId(processId);
            process.setMap(map);
            process.setBaseline(baseline);
            // The job closes its resolver when run ends and may still be running after this
            // request returns, so it gets a clone of this request's resolver.
            ResourceResolver cloned = resourceResolver.clone(null);
            process.setResolver(cloned);
            // No status node exists until run performs its first write, so a poll made just after
            // this reply may be answered with "Failed to find job".
            executorService.submit(process);

            JobStatusResponseDto jobStatusResponseDto =  new JobStatusResponseDto()
            .setStatus(PeerLinkService.JobStatusEnum.STARTED.toString())
            .setJobId(processId)
            .setMessage("Job is running");

            return GuidesResponse.success(jobStatusResponseDto);

        } catch (RepositoryException | LoginException e) {
            // Repository errors and a failed resolver clone are reported as 500 with the exception
            // message. Failures inside the job itself never reach this handler and show up only
            // through the status endpoint.
            log.error("Error while getting peer links", e);
            return GuidesResponse
                    .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), 500);
        }

    }

    // Maps the type string through ReferenceType.fromValue. If that throws for any reason, a
    // warning is logged and PATH is used, so a bad type never fails the request.
    public ReferenceType getTypeOfReference(String typeString) {
        ReferenceType type = ReferenceType.PATH;
        try {
            type = ReferenceType.fromValue(typeString);
        } catch (Exception e) {
            log.warn("invalid reference type defaulting to path");
            type = ReferenceType.PATH;
        }
        return type;
    }

    @ApiOperation(httpMethod = "GET", value = "Api to get result of the peer links executor thread", nickname = MAP_PEER_JOB_STATE)

    @ApiImplicitParams(value = { 
            @ApiImplicitParam(name = JOB_ID, value = JOB_ID, required = true, dataType = "string",
                    paramType = "query")
    })

    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "Success", response = PeerVisitor.PeerData.class,responseContainer = "List"),
        @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
        @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class) })
    @Get(MAP_PEER_JOB_STATE)
    public GuidesResponse getPeerJobStatus(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Applies the same UUID-system and session checks as getAllPeerLinks, then requires a
        // non-blank jobid. All further validation, including rejecting ids that contain a slash,
        // happens in PeerLinkService.
        try {

            if(!Environment.isUUID()){
                return GuidesResponse
                    .error(new DxmlApiError(DxmlErrorCodes.FORBIDDEN_EXCEPTION, "Peer links is not valid for NON UUID systems "), 400);
            }
            
            // session
            Session session = resourceResolver.adaptTo(Session.class);
            if (session == null) {
                return GuidesResponse
                        .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Invalid Session "), 500);
            }
            // validate jobid
            if (!parameterMap.containsKey(JOB_ID) || StringUtils.isBlank(parameterMap.get(JOB_ID)[0])) {
                return GuidesResponse
                        .error(new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Missing jobid parameter"),
                                400);
            }
            String jobId = parameterMap.get(JOB_ID)[0];

            // A job that is unknown or still running is still returned through
            // GuidesResponse.success, and its outcome is carried in the DTO's status and message
            // fields.
            JobStatusResponseDto jobStatusResponseDto  = peerLinkService.checkJobStatusForPeerLinks(session, jobId);
            return GuidesResponse.success(jobStatusResponseDto);

        } catch (RepositoryException | IOException e) {
            // Repository or I/O failures while reading the job node give 500 with the exception
            // message.
            log.error("Error while getting status of peer links job", e);
            return GuidesResponse
                    .error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), 500);
        }

    }
}
