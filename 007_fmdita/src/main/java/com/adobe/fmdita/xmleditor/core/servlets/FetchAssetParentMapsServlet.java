/*
 * Serves POST /bin/guides/v1/asset/parentmaps, which returns the direct parent maps of the assets
 * named in a JSON request body. The Guides servlet base binds the body to
 * FetchAssetParentMapsRequestDTO and passes it, with the caller's resource resolver, into
 * getAssetParentMaps. That method hands both to the injected service and wraps the returned list
 * in a success response. The Swagger annotations describe this contract, and three catch blocks
 * map service failures onto 400 or 500 responses.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.dto.FetchAssetParentMapResponseDTO;
import com.adobe.fmdita.xmleditor.dto.FetchAssetParentMapsRequestDTO;
import com.adobe.fmdita.xmleditor.services.FetchAssetParentMapsService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.GuidesException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/bin/guides/v1/asset", tags = {
        "Assets" }, authorizations = { @Authorization(value = "BasicAuth") }, produces = "application/json", consumes = "application/json")
@Component(service = Servlet.class, property = { "service.description = Guides servlet to fetch all direct parent maps",
        "sling.servlet.paths=/bin/guides/v1/asset/parentmaps",
        "sling.servlet.paths.strict=true",
        "sling.servlet.methods=POST" })
public class FetchAssetParentMapsServlet extends GuidesServletBase {

    // Base and suffix joined by a slash give the path registered in the component properties; the
    // suffix is also the Swagger operation nickname.
    public static final String API_URL_BASE = "/bin/guides/v1/asset";
    public static final String API_URL_SUFFIX = "parentmaps";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private FetchAssetParentMapsService fetchAssetParentMapsService;

    @ApiOperation(httpMethod = "POST", value = "API to get all the direct parent maps of given assets", nickname = API_URL_SUFFIX)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "assets", value = "assets", required = true, dataType = "array", paramType = "body") })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success", response = FetchAssetParentMapResponseDTO.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access") })
    @Post
    public GuidesResponse getAssetParentMaps(FetchAssetParentMapsRequestDTO requestDTO,
                                      ResourceResolver resourceResolver) {
        try {
            List<FetchAssetParentMapResponseDTO> res = fetchAssetParentMapsService.fetchAssetParentMaps(requestDTO, resourceResolver);
            return GuidesResponse.success(res);
        } catch (GuidesException e) {
            // A GuidesException is reported as PATH_NOT_FOUND with its own message and status 400,
            // and is not logged.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);
        } catch (RepositoryException e) {
            logger.error("Error while fetching parent maps", e);
            // Repository failures are logged, and their exception message is returned in the body
            // of a 500 response.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            logger.error("Error while fetching parent maps", e);
            // Any other exception gets a fixed message in the 500 body, so its details appear only
            // in the log.
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error occurred while fetching parent maps"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
