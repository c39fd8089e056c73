/*
 * Exposes JSON endpoints to create, update, read, list and delete the output presets of a map.
 * They are registered on the paths preset and preset/list under /bin/guides/v1 for POST, PUT, GET
 * and DELETE. Each handler first checks its required inputs and answers 400 with MISSING_PARAMETER
 * if any is absent. It then adapts the request's ResourceResolver to a JCR Session and hands the
 * work to the injected PresetService. Checked exceptions from the service become DxmlApiError
 * responses, all with status 400. Success wraps the service result, or null for save and delete.
 */
package com.adobe.aem.guides.publish.serlvets;

import com.adobe.aem.guides.publish.dtos.CreatePresetRequestDto;
import com.adobe.aem.guides.publish.dtos.CreatePresetResponseDto;
import com.adobe.aem.guides.publish.dtos.PresetListDto;
import com.adobe.aem.guides.publish.dtos.SavePresetRequestDto;
import com.adobe.aem.guides.publish.services.PresetService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.output.Preset;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Delete;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.annotations.Put;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.GuidesException;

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

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Swagger annotation only documents the API. The Component properties register the servlet on
 * exactly two paths, with strict path matching, for four HTTP methods, and every handler below
 * uses one of those two paths.
 */
@Api(
        value = "/bin/guides/v1",
        tags = "Dita Map Publishing",
        authorizations = {
                @Authorization("BasicAuth")
        },
        produces = "application/json",
        consumes = "application/json"
)
@BasePath("/bin/guides/v1")
@Component(
        service = Servlet.class,
        property = {
                "service.description = Guides preset servlet",
                "sling.servlet.paths=/bin/guides/v1/preset",
                "sling.servlet.paths=/bin/guides/v1/preset/list",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST",
                "sling.servlet.methods=PUT",
                "sling.servlet.methods=GET",
                "sling.servlet.methods=DELETE",

        })
public class PresetServlet extends GuidesServletBase {

    // Matches the literal used in @BasePath and @Api, so keep all three in step if the base path
    // moves.
    public static final String API_URL_BASE = "/bin/guides/v1";
    // Joined with LIST as preset/list to form the route that getAllPresets serves; the other four
    // handlers use preset alone.
    public static final String PRESET_API_NICKNAME = "preset";
    public static final String LIST = "list";
    // These are query parameter names; the map path parameter is sent as mapPath.
    public static final String API_PARAM_SRC = "mapPath";
    public static final String API_PARAM_PRESET_NAME = "presetName";
    public static final String API_PARAM_PRESET_TYPE = "presetType";
    // Every use of this logger is a debug call that records a service failure before the error
    // response is built.
    protected final Logger log = LoggerFactory.getLogger(PresetServlet.class);

    // Injected by OSGi declarative services; every handler delegates its repository work to it.
    @Reference
    PresetService presetService;

    @ApiOperation(
            httpMethod = "POST",
            value = "This is an API to create a new preset node. It takes in the request body as the preset title, preset type and map path.",
            nickname = PRESET_API_NICKNAME)
    @ApiImplicitParams(
            @ApiImplicitParam(
                    value = "Create new preset request",
                    required = true,
                    dataType = "com.adobe.aem.guides.publish.dtos.CreatePresetRequestDto",
                    paramType = "body"))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success",
                    response = CreatePresetResponseDto.class),
            @ApiResponse(code = 400, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")})
    @Post(PRESET_API_NICKNAME)
    public GuidesResponse createPreset(CreatePresetRequestDto createPresetRequestDto, ResourceResolver resourceResolver) {
        // StringUtils.isEmpty counts null and empty strings as missing but accepts whitespace, so
        // a title of a single space passes and reaches the service.
        if (StringUtils.isEmpty(createPresetRequestDto.getMapPath()) || StringUtils.isEmpty(createPresetRequestDto.getPresetTitle()) || StringUtils.isEmpty(createPresetRequestDto.getPresetType())) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Parameters are missing please try again");
            return GuidesResponse.error(error, 400);
        }
        // The session comes from the request's resolver and is passed to the service as is; this
        // method does not log it out.
        Session session = resourceResolver.adaptTo(Session.class);
        try {
            // The service returns a CreatePresetResponseDto carrying a preset name, which becomes
            // the success body.
            CreatePresetResponseDto responseDto = presetService.handleCreateOutputOperation(createPresetRequestDto, session);
            return GuidesResponse.success(responseDto);
        } catch (RepositoryException | JSONException e) {
            log.debug("Unable to create preset due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Preset creation failed with error: " + e.getMessage());
            return GuidesResponse.error(error, 400);
        } catch (GuidesException e) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage());
            return GuidesResponse.error(error, 400);
        }
    }

    @ApiOperation(
            httpMethod = "PUT",
            value = "This API is to update an existing preset node with new values taken as the input in form of the preset object and it also requires the map path.",
            nickname = PRESET_API_NICKNAME)
    @ApiImplicitParams(
            @ApiImplicitParam(
                    value = "Save preset request",
                    required = true,
                    dataType = "com.adobe.aem.guides.publish.dtos.SavePresetRequestDto",
                    paramType = "body"))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success"),
            @ApiResponse(code = 400, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")})
    @Put(PRESET_API_NICKNAME)
    public GuidesResponse savePreset(SavePresetRequestDto savePresetRequestDto, ResourceResolver resourceResolver) {
        // Only the map path and the presence of a preset object are checked here; the preset's own
        // fields are left to the service.
        if (StringUtils.isEmpty(savePresetRequestDto.getMapPath()) || savePresetRequestDto.getPreset() == null) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Parameters are missing please try again");
            return GuidesResponse.error(error, 400);
        }
        Session session = resourceResolver.adaptTo(Session.class);
        try {
            // Nothing is returned for a save, so reaching the line after the try is the only sign
            // of success.
            presetService.handleSaveOutputOperation(savePresetRequestDto, session);
        } catch (RepositoryException | JSONException e) {
            log.debug("Unable to save preset due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to save preset with error: " + e.getMessage());
            return GuidesResponse.error(error, 400);
        } catch (GuidesException e) {
            // Here a GuidesException becomes PATH_NOT_FOUND, while createPreset maps the same
            // exception to INVALID_REQUEST_PARAMS.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage());
            return GuidesResponse.error(error, 400);
        }
        // A successful save carries a null body.
        return GuidesResponse.success(null);

    }

    @ApiOperation(
            httpMethod = "GET",
            value = "This API is to get a preset by its name. It requires the preset name and the map path of which the preset is a part of.",
            nickname = PRESET_API_NICKNAME)
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = API_PARAM_SRC,
                    value = "Map Path",
                    required = true,
                    dataType = "string",
                    paramType = "query"),
            @ApiImplicitParam(
                    name = API_PARAM_PRESET_NAME,
                    value = "Preset name",
                    required = true,
                    dataType = "string",
                    paramType = "query")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success",
                    response = Preset.class),
            @ApiResponse(code = 400, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")})
    @Get(PRESET_API_NICKNAME)
    public GuidesResponse getPreset(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Both keys must be present, but a key mapped to an empty string passes and reaches the
        // service, e.g. mapPath= with presetName=x sends an empty map path.
        if (parameterMap.isEmpty() || !parameterMap.containsKey(API_PARAM_SRC) || !parameterMap.containsKey(API_PARAM_PRESET_NAME)) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Preset name or map path not present in request params");
            return GuidesResponse.error(error, 400);
        }
        // Only the first value of each parameter is used, so presetName=a&presetName=b reads as a.
        String mapPath = parameterMap.get(API_PARAM_SRC)[0];
        String presetName = parameterMap.get(API_PARAM_PRESET_NAME)[0];

        Session session = resourceResolver.adaptTo(Session.class);
        try {
            // Whatever the service returns is wrapped as the success body; note the argument order
            // is presetName then mapPath.
            return GuidesResponse.success(presetService.handleGetOutputOperation(presetName, mapPath, session));
        } catch (RepositoryException | JSONException e) {
            log.debug("Unable to get preset due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to get preset with error: " + e.getMessage());
            return GuidesResponse.error(error, 400);
        }

    }

    @ApiOperation(
            httpMethod = "GET",
            value = "This API is to get all the presets associated with a map. It requires map path and optional parameter of preset type which will get presets of a particular type.",
            nickname = PRESET_API_NICKNAME + "/" + LIST)
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = API_PARAM_SRC,
                    value = "Map Path",
                    required = true,
                    dataType = "string",
                    paramType = "query"),
            @ApiImplicitParam(
                    name = API_PARAM_PRESET_TYPE,
                    value = "Preset Type",
                    dataType = "string",
                    paramType = "query")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success",
                    response = PresetListDto.class),
            @ApiResponse(code = 400, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")})
    @Get(PRESET_API_NICKNAME + "/" + LIST)
    public GuidesResponse getAllPresets(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Only mapPath is required here; presetType is optional.
        if (!parameterMap.containsKey(API_PARAM_SRC)) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Map path not present in request params");
            return GuidesResponse.error(error, 400);
        }
        Session session = resourceResolver.adaptTo(Session.class);

        try {
            String mapPath = parameterMap.get(API_PARAM_SRC)[0];
            // presetType stays null when the parameter is absent, and the service receives that
            // null as is.
            String presetType = null;
            if (parameterMap.containsKey(API_PARAM_PRESET_TYPE)) {
                presetType = parameterMap.get(API_PARAM_PRESET_TYPE)[0];
            }
            // IOException can be caught here only because this service call declares it; the same
            // holds in deletePreset.
            return GuidesResponse.success(presetService.handleGetAllOutputsOperation(mapPath, presetType, session));
        } catch (RepositoryException | JSONException | IOException e) {
            log.debug("Unable to get all presets due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to get all presets of map with error: " + e.getMessage());
            return GuidesResponse.error(error, 400);
        }

    }

    @ApiOperation(
            httpMethod = "DELETE",
            value = "This API is to delete a preset by its name. It requires the preset name and the map path of which the preset is a part of.",
            nickname = PRESET_API_NICKNAME)
    @ApiImplicitParams({
            @ApiImplicitParam(
                    name = API_PARAM_SRC,
                    value = "Map Path",
                    required = true,
                    dataType = "string",
                    paramType = "query"),
            @ApiImplicitParam(
                    name = API_PARAM_PRESET_NAME,
                    value = "Preset Name",
                    dataType = "string",
                    paramType = "query")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success",
                    response = PresetListDto.class),
            @ApiResponse(code = 400, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")})
    @Delete(PRESET_API_NICKNAME)
    public GuidesResponse deletePreset(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Both mapPath and presetName are required; a missing one yields MISSING_PARAMETER with
        // status 400.
        if (!parameterMap.containsKey(API_PARAM_SRC) || !parameterMap.containsKey(API_PARAM_PRESET_NAME)) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER, "Map path or preset name not present in request params");
            return GuidesResponse.error(error, 400);
        }
        Session session = resourceResolver.adaptTo(Session.class);
        // Only the first value of each parameter is used.
        String mapPath = parameterMap.get(API_PARAM_SRC)[0];
        String presetName = parameterMap.get(API_PARAM_PRESET_NAME)[0];

        try {
            // Arguments go as mapPath then presetName, the reverse of handleGetOutputOperation.
            // The result is ignored, so a failed delete shows only through an exception.
            presetService.handleDeleteOutputOperation(mapPath, presetName, session);
        } catch (RepositoryException | JSONException | IOException e) {
            log.debug("Unable to delete presets due to exception: ", e);
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Failed to delete preset with error: " + e.getMessage());
            return GuidesResponse.error(error, 400);
        }

        // A successful delete carries a null body.
        return GuidesResponse.success(null);
    }
}
