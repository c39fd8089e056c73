/*
 * Serves three REST endpoints for Guides translation projects under one base path. Two GET
 * handlers read through the injected TranslationProjectService: one lists existing projects and
 * one looks up in-progress projects for an asset. One POST handler queues an asynchronous
 * create-or-update job through a TranslationService picked by the factory. Each handler receives
 * the request data and the caller's ResourceResolver and returns a GuidesResponse, turning the
 * exceptions it catches into a DxmlApiError code and an HTTP status. The endpoint suffix constants
 * appear both in the servlet registration and in the @Get/@Post route annotations, so changing one
 * constant moves both together.
 */
package com.adobe.guides.translation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationservices.TranslationService;
import com.adobe.fmdita.translationservices.TranslationServiceFactory;
import com.adobe.fmdita.xmltranslation.dto.response.ExistingProjectDTO;
import com.adobe.fmdita.xmltranslation.dto.response.InProgressProjectDTO;
import com.adobe.fmdita.xmltranslation.service.TranslationProjectService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swagger metadata plus OSGi servlet registration. Because sling.servlet.paths.strict=true,
 * requests reach this servlet only on the three exact registered paths and only with the listed
 * GET and POST methods; for example, the sync endpoint is /bin/guides/v1/translation/project/sync.
 */
@Api(
    value = TranslationProjectServlet.API_URL_BASE,
    tags = {"Translation Projects"},
    authorizations = {@Authorization(value = "BasicAuth")},
    produces = "application/json",
    consumes = "application/json"
)
@BasePath(TranslationProjectServlet.API_URL_BASE)
@Component(
    service = Servlet.class,
    property = {
        "service.description = Guides Translation Project Servlet",
        "sling.servlet.paths=" + TranslationProjectServlet.API_URL_BASE + "/" + TranslationProjectServlet.PROJECT_API_EXISTING,
        "sling.servlet.paths=" + TranslationProjectServlet.API_URL_BASE + "/" + TranslationProjectServlet.PROJECT_API_INPROGRESS,
        "sling.servlet.paths=" + TranslationProjectServlet.API_URL_BASE + "/" + TranslationProjectServlet.PROJECT_API_SYNC,
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=GET",
        "sling.servlet.methods=POST"
    }
)
public class TranslationProjectServlet extends GuidesServletBase {

    private static final Logger log = LoggerFactory.getLogger(TranslationProjectServlet.class);
    // Compile-time constants, because annotations on the class and methods use them. Each full
    // endpoint path is API_URL_BASE plus "/" plus a suffix; for example, the in-progress endpoint
    // is /bin/guides/v1/translation/project/inprogress.
    public static final String
        API_URL_BASE = "/bin/guides/v1/translation/project",
        PROJECT_API_EXISTING = "existing",
        PROJECT_API_INPROGRESS = "inprogress",
        PROJECT_API_SYNC = "sync";

    // Query parameter names read by getInProgressProject; if any one of the three is missing, the
    // request is rejected before the service is called.
    private static final String
        API_PARAM_PATH = "path",
        API_PARAM_DEST_LANG = "destlang",
        API_PARAM_SOURCE_VERSION = "sourceversion";

    // Injected by OSGi; used by both GET handlers to read project data with the caller's resolver.
    @Reference
    private TranslationProjectService translationProjectService;

    // Injected by OSGi; used only by the sync handler to choose the TranslationService that queues
    // the job.
    @Reference
    private TranslationServiceFactory translationServiceFactory;

    @ApiOperation(
        httpMethod = "GET",
        value = "API to get all existing translation projects for Guides. This API doesn't require any input parameter. It return all available translation project with details for Guides",
        nickname = PROJECT_API_EXISTING
    )
    @ApiResponses({
        @ApiResponse(
            code = 200,
            message = "Success",
            response = ExistingProjectDTO.class,
            responseContainer = "List"
        ),
        @ApiResponse(
            code = 500,
            message = "Internal Server Error",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 401,
            message = "Unauthorized Access"
        )
    })
    @Get(PROJECT_API_EXISTING)
    public GuidesResponse getExistingProjects(Map<String, String[]> requestDto, ResourceResolver resourceResolver) {
        // requestDto is not read, so the result depends only on the caller's resolver and what it
        // can see. RepositoryException is caught before the general Exception so that repository
        // failures get RESOURCE_FETCH_ERROR; any other failure gets TECHNICAL_ERROR. Both cases
        // return 500.
        try {
            return GuidesResponse.success(this.translationProjectService.fetchExistingTranslationProjects(resourceResolver));
        } catch (RepositoryException e) {
            log.error("Error while doing repository operations during fetching all the existing translation projects", e);
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR, "Error while doing repository operations during fetching all the existing translation projects");
            return GuidesResponse.error(errorDTO, 500);
        } catch (Exception e) {
            log.error("Error while fetching all the existing translation projects", e);
            DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error while fetching all the existing translation projects");
            return GuidesResponse.error(errorDTO, 500);
        }
    }

    @ApiOperation(
        httpMethod = "GET",
        value = "API to get InProgress projects for asset. It takes asset path, version of the asset and destination language. It returns projects with InProgress status for the  corresponding asset",
        nickname = PROJECT_API_INPROGRESS
    )
    @ApiImplicitParams({
        @ApiImplicitParam(
            name = "path",
            value = "Asset Path",
            required = true,
            dataType = "string",
            paramType = "query"
        ),
        @ApiImplicitParam(
            name = "destlang",
            value = "Destination language code",
            required = true,
            dataType = "string",
            paramType = "query"
        ),
        @ApiImplicitParam(
            name = "sourceversion",
            value = "Version of the asset",
            required = true,
            dataType = "string",
            paramType = "query"
        )
    })
    @ApiResponses({
        @ApiResponse(
            code = 200,
            message = "Success",
            response = InProgressProjectDTO.class,
            responseContainer = "List"
        ),
        @ApiResponse(
            code = 400,
            message = "Invalid Input",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 500,
            message = "Internal Server Error",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 401,
            message = "Unauthorized Access"
        )
    })
    @Get(PROJECT_API_INPROGRESS)
    public GuidesResponse getInProgressProject(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Only checks that each key is present. A key with an empty value array passes this check,
        // and the [0] access below then throws; that exception falls into the generic catch and
        // produces a 500.
        if (parameterMap.containsKey(API_PARAM_PATH) && parameterMap.containsKey(API_PARAM_DEST_LANG) && parameterMap.containsKey(API_PARAM_SOURCE_VERSION)) {
            String path;
            String destLang;
            String sourceVersion;
            try {
                // Only the first value of a repeated parameter is used; for example,
                // ?destlang=fr&destlang=de looks up fr only.
                path = parameterMap.get(API_PARAM_PATH)[0];
                destLang = parameterMap.get(API_PARAM_DEST_LANG)[0];
                sourceVersion = parameterMap.get(API_PARAM_SOURCE_VERSION)[0];
                return GuidesResponse.success(this.translationProjectService.getInProgressProject(resourceResolver, path, destLang, sourceVersion));
            } catch (RepositoryException | ApplicationException e) {
                log.error("Error while fetching translation mapping for the input values while trying to get in-progress projects", e);
                DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error while fetching translation mapping for the input values while trying to get in-progress projects");
                return GuidesResponse.error(errorDTO, 500);
            } catch (DxmlInvalidResourceException e) {
                log.error("Translation status map fetched is not valid", e);
                DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, "Translation status map fetched is not valid");
                return GuidesResponse.error(errorDTO, 400);
            } catch (Exception e) {
                log.error("Something went wrong while fetching in-progress translation projects", e);
                DxmlApiError errorDTO = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Something went wrong while fetching in-progress translation projects");
                return GuidesResponse.error(errorDTO, 500);
            }
        } else {
            // Reached when any of path, destlang or sourceversion is absent; returns 400
            // INVALID_REQUEST_PARAMS without touching the repository.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Request parameter(s) are missing"), 400);
        }
    }

    @ApiOperation(
        httpMethod = "POST",
        value = "API to create/update translation project for Guides. It takes project details to create new project or add/update assets for an existing project. It triggers asynchronous job to create/update project",
        nickname = PROJECT_API_SYNC
    )
    @ApiImplicitParams({
        @ApiImplicitParam(
            value = "Request object containing data for creating/updating translation project",
            required = true,
            dataType = "com.adobe.fmdita.translationentities.SyncTranslateJobDTO",
            paramType = "body"
        )
    })
    @ApiResponses({
        @ApiResponse(
            code = 200,
            message = "Success",
            response = String.class
        ),
        @ApiResponse(
            code = 400,
            message = "Invalid Input",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 500,
            message = "Internal Server Error",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 401,
            message = "Unauthorized Access"
        )
    })
    @Post(PROJECT_API_SYNC)
    public GuidesResponse syncTranslateProject(SyncTranslateJobDTO requestDto, ResourceResolver resourceResolver) {
        try {
            // The factory works with a JCR Session rather than the resolver, so the resolver is
            // adapted here.
            Session session = resourceResolver.adaptTo(Session.class);

            // The service is chosen from the project type and the project path carried inside the
            // request's sync wrapper.
            TranslationService translationService = this.translationServiceFactory.getTranslationServiceForProjectCreation(session, requestDto.getProjectType(), requestDto.getSyncJsonWrapper().projectPath);
            // A false return means the job was not added and leads to a 400 with TECHNICAL_ERROR.
            // A true return only confirms that the job was queued; the success text tells the
            // caller the result arrives later as a notification.
            if (translationService.addTranslationSyncJob(resourceResolver, requestDto)) {
                return GuidesResponse.success("The translation request has been submitted. You will receive a notification when the request is completed");
            } else {
                log.error("There has been some error while sending for translation for project {}", requestDto.getSyncJsonWrapper().projectPath);
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "There has been some error while sending for translation"), 400);
            }
        } catch (RepositoryException e) {
            log.error("Error while sync translate for project {}", requestDto.getSyncJsonWrapper().projectPath, e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR,e.getMessage()), 500);
        } catch (ApplicationException e) {
            log.error("Error while sync translate for project {}", requestDto.getSyncJsonWrapper().projectPath, e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,e.getMessage()), 400);
        }
    }
}
