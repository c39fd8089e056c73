/*
 * Serves five POST handlers for translation references under one base path. They force out-of-sync
 * references to in-sync, export a baseline for each destination language, create language copies,
 * and accept or reject translation job child pages. Force sync and baseline export call
 * TranslationUtils with a JCR Session adapted from the caller's resolver, and this servlet saves
 * that session itself. Sync, accept and reject pass the resolver to TranslationServletUtils. Every
 * handler answers with a GuidesResponse; baseline export collects one result per language and
 * keeps going after a language fails.
 */
package com.adobe.guides.translation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.translationentities.SyncJsonWrapper;
import com.adobe.fmdita.xmltranslation.dto.response.ExportBaselineResponseDTO;
import com.adobe.fmdita.xmltranslation.exception.TranslationForceSyncException;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.translation.dto.request.ExportBaselineRequestDto;
import com.adobe.guides.translation.dto.request.ForceSyncRequestDto;
import com.adobe.guides.translation.dto.request.TranslationChildPageReferenceDto;
import com.adobe.guides.translation.dto.request.TranslationJobReferenceDto;
import com.adobe.guides.translation.utils.TranslationServletUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swagger metadata plus OSGi registration of the five exact paths with strict matching. Suffixes
 * may contain slashes, so force sync resolves to
 * /bin/guides/v1/translation/reference/status/forcesync.
 */
@Api(
    value = TranslationReferenceServlet.API_URL_BASE,
    tags = {"Translation References"},
    authorizations = {@Authorization(value = "BasicAuth")},
    produces = "application/json",
    consumes = "application/json"
)
@BasePath(TranslationReferenceServlet.API_URL_BASE)
@Component(
    service = Servlet.class,
    property = {
        "service.description = Guides Translation Reference Servlet",
        "sling.servlet.paths=" + TranslationReferenceServlet.API_URL_BASE + "/" + TranslationReferenceServlet.REFERENCE_API_FORCE_SYNC,
        "sling.servlet.paths=" + TranslationReferenceServlet.API_URL_BASE + "/" + TranslationReferenceServlet.REFERENCE_API_BASELINE_EXPORT,
        "sling.servlet.paths=" + TranslationReferenceServlet.API_URL_BASE + "/" + TranslationReferenceServlet.REFERENCE_API_SYNC,
        "sling.servlet.paths=" + TranslationReferenceServlet.API_URL_BASE + "/" + TranslationReferenceServlet.REFERENCE_API_ACCEPT,
        "sling.servlet.paths=" + TranslationReferenceServlet.API_URL_BASE + "/" + TranslationReferenceServlet.REFERENCE_API_REJECT,
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=GET",
        "sling.servlet.methods=POST"
    }
)
public class TranslationReferenceServlet extends GuidesServletBase {

    private static final Logger log = LoggerFactory.getLogger(TranslationReferenceServlet.class);
    // Compile-time constants shared by the class-level registration and the @Post route
    // annotations; the full path of each endpoint is API_URL_BASE plus "/" plus the suffix.
    public static final String
        API_URL_BASE = "/bin/guides/v1/translation/reference",
        REFERENCE_API_FORCE_SYNC = "status/forcesync",
        REFERENCE_API_BASELINE_EXPORT = "baseline/export",
        REFERENCE_API_SYNC = "sync",
        REFERENCE_API_ACCEPT = "accept",
        REFERENCE_API_REJECT = "reject";

    // Used by force sync and baseline export, both of which pass a Session instead of the
    // resolver.
    @Reference
    private TranslationUtils translationUtils;

    // Used by the sync, accept and reject handlers, which pass the caller's ResourceResolver.
    @Reference
    private TranslationServletUtils translationServletUtils;

    @ApiOperation(
        httpMethod = "POST",
        value = "An API that force updates the translation status of Out of sync assets to In Sync",
        nickname = REFERENCE_API_FORCE_SYNC
    )
    @ApiImplicitParams({
        @ApiImplicitParam(
            value = "List of force sync object having the reference information for the source and destination paths",
            required = true,
            dataType = "com.adobe.guides.translation.dto.request.ForceSyncRequestDto",
            paramType = "body"
        )
    })
    @ApiResponses({
        @ApiResponse(
            code = 200,
            message = "Success"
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
    @Post(REFERENCE_API_FORCE_SYNC)
    public GuidesResponse forceSyncReferences(ForceSyncRequestDto requestDto, ResourceResolver resourceResolver) {
        // The session is adapted outside the try, so it is obtained before any error handling
        // applies.
        Session session = resourceResolver.adaptTo(Session.class);

        try {
            // This handler calls save only after the batch call returns normally; if the call
            // throws, the save call here is skipped.
            this.translationUtils.forceSyncReferencesInBatches(requestDto.getReferences(), session);
            session.save();
        } catch (TranslationForceSyncException e) {
            // The exception already carries a DxmlApiError, which is returned unchanged with
            // status 400 instead of a newly built error.
            return GuidesResponse.error(e.getDxmlApiError(), 400);
        } catch (RepositoryException | GuidesException | ApplicationException e) {
            // Repository, Guides and application failures all become 500 TECHNICAL_ERROR, with the
            // exception message passed to the client.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,e.getMessage()), 500);
        }
        // Success carries no body.
        return GuidesResponse.success(null);
    }

    @ApiOperation(
        httpMethod = "POST",
        value = "API to export baseline for translation. Response contains success flag and error message (if available) for each destination language",
        nickname = REFERENCE_API_BASELINE_EXPORT
    )
    @ApiImplicitParams({
        @ApiImplicitParam(
            value = "Request object containing the ditamap path, baseline, destination languages and flag to override existing baselines for destination languages",
            required = true,
            dataType = "com.adobe.guides.translation.dto.request.ExportBaselineRequestDto",
            paramType = "body"
        )
    })
    @ApiResponses({
        @ApiResponse(
            code = 200,
            message = "Success",
            response = ExportBaselineResponseDTO.class,
            responseContainer = "List"
        ),
        @ApiResponse(
            code = 400,
            message = "Invalid Input",
            response = DxmlApiError.class
        ),
        @ApiResponse(
            code = 401,
            message = "Unauthorized Access"
        )
    })
    @Post(REFERENCE_API_BASELINE_EXPORT)
    public GuidesResponse exportBaseline(ExportBaselineRequestDto requestDto, ResourceResolver resourceResolver) {
        Session session = resourceResolver.adaptTo(Session.class);

        // Validation rules live in the DTO; a failure returns 400 before any language is processed
        // or anything is saved.
        if(!requestDto.validate()) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"Invalid request parameters"), 400);
        }
        // Holds one entry for each destination language whose export finished without throwing.
        List<ExportBaselineResponseDTO> responseDTO = new ArrayList<>();

        // Each language runs in its own try and the session is saved after each one, so languages
        // that succeeded stay saved when a later one fails. A failing language is only logged and
        // left out of the list, and the response is still a success. For example, destLang [fr,
        // de] with de failing returns a one-element list for fr.
        for(String destinationLanguage : requestDto.getDestLang()){
            try {
                responseDTO.add(translationUtils.translateBaseline(requestDto.getDitamap(), requestDto.getBaseline(), destinationLanguage, requestDto.isOverwriteExisting(), session));
                session.save();
            } catch (Exception e) {
                log.error("Exception occurred with export baseline",e);
            }
        }
        return GuidesResponse.success(responseDTO);
    }

    @ApiOperation(
            httpMethod = "POST",
            value = "API to create language copies for destination. This API takes object containing data of" +
                    " language copies for source source asset and creates language copies in destination language folder ",
            nickname = REFERENCE_API_SYNC
    )
    @ApiImplicitParams({
            @ApiImplicitParam(
                    value = "Request object containing data for creating language copies",
                    required = true,
                    dataType = "com.adobe.fmdita.translationentities.SyncJsonWrapper",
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
                    code = 500,
                    message = "Internal Server Error",
                    response = DxmlApiError.class
            ),
            @ApiResponse(
                    code = 401,
                    message = "Unauthorized Access"
            )
    })
    @Post(REFERENCE_API_SYNC)
    public GuidesResponse syncLanguageCopies(SyncJsonWrapper requestDto, ResourceResolver resourceResolver) {

        // Any exception from processing the sync JSON becomes 500 TECHNICAL_ERROR carrying the
        // exception message.
        try {
           translationServletUtils.processSyncJsons(requestDto, resourceResolver);
           return GuidesResponse.success("Language Copies created successfully.");
        } catch (Exception e) {
            log.error("Error while syncing language copies",e);
            return  GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), 500);
        }
    }

    @ApiOperation(
            httpMethod = "POST",
            value = "API to accept translation job child pages. It takes list of translation child pages and corresponding source paths (can be buffer copies) as input.",
            nickname = REFERENCE_API_ACCEPT
    )
    @ApiImplicitParams({
            @ApiImplicitParam(
                    value = "Request object containing List of child page and source path references",
                    required = true,
                    dataType = "com.adobe.guides.translation.dto.request.TranslationJobReferenceDto",
                    paramType = "body"
            )
    })
    @ApiResponses({
            @ApiResponse(
                    code = 200,
                    message = "Success"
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
    @Post(REFERENCE_API_ACCEPT)
    public GuidesResponse acceptTranslationReferences(TranslationJobReferenceDto requestDto, ResourceResolver resourceResolver) {
        try {
            // Each reference becomes a Pair with the child page first and the source path second,
            // and the list order follows the request order.
            List<Pair<String, String>> childPagesData = requestDto.getReferences().stream()
                    .map(translationChildPageReferenceDto -> new Pair<>(translationChildPageReferenceDto.getChildPage(), translationChildPageReferenceDto.getSourcePath()))
                    .collect(Collectors.toList());
            // Any failure, including one while building the pairs, is caught below and returned as
            // 500 with the exception message.
            translationServletUtils.handleAcceptTranslationRequest(childPagesData, resourceResolver);
            return  GuidesResponse.success(null);
        } catch (Exception e) {
            log.error("Error while accepting translation references",e);
            return  GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), 500);
        }
    }

    @ApiOperation(
            httpMethod = "POST",
            value = "API to reject translation job child pages. It takes list of translation child pages and corresponding source paths (can be buffer copies) as input.",
            nickname = REFERENCE_API_REJECT
    )
    @ApiImplicitParams({
            @ApiImplicitParam(
                    value = "Request object containing List of child page and source path references",
                    required = true,
                    dataType = "com.adobe.guides.translation.dto.request.TranslationJobReferenceDto",
                    paramType = "body"
            )
    })
    @ApiResponses({
            @ApiResponse(
                    code = 200,
                    message = "Success"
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
    @Post(REFERENCE_API_REJECT)
    public GuidesResponse rejectTranslationReferences(TranslationJobReferenceDto requestDto, ResourceResolver resourceResolver) {
        try {
            // paths and jobs are built from the same list in the same order, so index i in both
            // arrays refers to the same reference. For example, references [(c1,s1),(c2,s2)] give
            // paths [s1,s2] and jobs [c1,c2].
            String[] paths = requestDto.getReferences().stream()
                    .map(TranslationChildPageReferenceDto::getSourcePath)
                    .toArray(String[]::new);
            String[] jobs = requestDto.getReferences().stream()
                    .map(TranslationChildPageReferenceDto::getChildPage)
                    .toArray(String[]::new);
            // The two arrays are passed as parallel arguments, source paths first and child pages
            // second; any exception yields 500 TECHNICAL_ERROR.
            translationServletUtils.rejectTranslation(paths, jobs, resourceResolver);
            return  GuidesResponse.success(null);
        } catch (Exception e) {
            log.error("Error while rejecting translation references",e);
            return  GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), 500);
        }
    }
}
