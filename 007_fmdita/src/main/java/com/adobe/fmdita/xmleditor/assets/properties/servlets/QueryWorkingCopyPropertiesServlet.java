/*
 * Exposes two POST endpoints under /bin/guides/v1 that return properties for assets or for
 * collections. Both take the same request DTO and differ only in the PropertyServiceType they pass
 * to getProperties. That method asks PropertyServiceFactory for the matching PropertiesService.
 * The service first turns the request into an AssetPropsDao using the JCR session, then fills the
 * response DTO, which is wrapped in a GuidesResponse.
 */
package com.adobe.fmdita.xmleditor.assets.properties.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsDao;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsRequestDto;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetsPropsResponseDto;
import com.adobe.fmdita.xmleditor.assets.properties.enums.PropertyServiceType;
import com.adobe.fmdita.xmleditor.assets.properties.services.PropertiesService;
import com.adobe.fmdita.xmleditor.assets.properties.services.PropertyServiceFactory;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The Sling registration binds the servlet, for POST only, to the two paths built from
 * API_URL_BASE plus ASSETS_PROPERTIES or COLLECTION_PROPERTIES, for example
 * /bin/guides/v1/assets/properties.
 */
@Api(value = QueryWorkingCopyPropertiesServlet.API_URL_BASE, tags = "Assets", authorizations = @Authorization(value = "BasicAuth"), produces = "application/json", consumes = "application/json")
@BasePath(QueryWorkingCopyPropertiesServlet.API_URL_BASE)
@Component(service = Servlet.class, property = { "service.description = Guides Servlet to fetch properties for assets",
		"sling.servlet.paths=" + QueryWorkingCopyPropertiesServlet.API_URL_BASE + "/" + QueryWorkingCopyPropertiesServlet.ASSETS_PROPERTIES,
		"sling.servlet.paths=" + QueryWorkingCopyPropertiesServlet.API_URL_BASE + "/" + QueryWorkingCopyPropertiesServlet.COLLECTION_PROPERTIES,
		"sling.servlet.paths.strict=true", "sling.servlet.methods=POST" })
public class QueryWorkingCopyPropertiesServlet extends GuidesServletBase {

	// These constants feed both the Sling path registration and the annotation routing, so
	// changing one of them changes the public URL.
	public static final String API_URL_BASE = "/bin/guides/v1";
	public static final String ASSETS_PROPERTIES = "assets/properties";
	public static final String COLLECTION_PROPERTIES = "collections/properties";

	@Reference
	private PropertyServiceFactory propertyServiceFactory;


	@ApiOperation(httpMethod = "POST", value = "API to fetch properties for assets", nickname = ASSETS_PROPERTIES)
	@ApiImplicitParams(@ApiImplicitParam(value = "Asset Properties Request", required = true, dataType = "com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsRequestDto", paramType = "body"))
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = AssetsPropsResponseDto.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access"),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class) })
	@com.adobe.guides.api.annotations.Post(QueryWorkingCopyPropertiesServlet.ASSETS_PROPERTIES)
	public GuidesResponse queryAssetsProperties(AssetPropsRequestDto requestDto, ResourceResolver resourceResolver) {
		// ASSETS_WORKING_COPY has no case of its own in the factory, so this call resolves to the
		// default working-copy service.
		return getProperties(requestDto, resourceResolver, PropertyServiceType.ASSETS_WORKING_COPY);
	}

	@ApiOperation(httpMethod = "POST", value = "API to fetch properties for collections", nickname = COLLECTION_PROPERTIES)
	@ApiImplicitParams(@ApiImplicitParam(value = "Collection Properties Request", required = true, dataType = "com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsRequestDto", paramType = "body"))
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success", response = AssetsPropsResponseDto.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access"),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class) })
	@Post(QueryWorkingCopyPropertiesServlet.COLLECTION_PROPERTIES)
	public GuidesResponse queryCollectionProperties(AssetPropsRequestDto requestDto, ResourceResolver resourceResolver) {
		// Collections go through the node working-copy service instead, which the factory selects
		// with an explicit case.
		return getProperties(requestDto, resourceResolver, PropertyServiceType.NODE_WORKING_COPY);
	}

	private GuidesResponse getProperties(AssetPropsRequestDto requestDto, ResourceResolver resourceResolver, PropertyServiceType serviceType) {
		// Validation runs before any session or service lookup, so a malformed body returns 400
		// with INVALID_REQUEST_PARAMS and the repository is never read. The validation rules live
		// in AssetPropsRequestDto.validate.
		if (!requestDto.validate()) {
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,"Invalid request"), HttpServletResponse.SC_BAD_REQUEST);
		}

		// The JCR session comes from the resolver passed with the request and is handed to both
		// service calls below.
		Session session = resourceResolver.adaptTo(Session.class);

		PropertiesService propertiesService = propertyServiceFactory.getPropertyService(serviceType);

		// These two calls must run in this order. The service first derives an AssetPropsDao from
		// the request, and addProperties then works from that derived object rather than from the
		// raw DTO.
		AssetPropsDao inferredPropertyRequestDto = propertiesService.getAssetPropertyRequestDto(requestDto, session);
		AssetsPropsResponseDto assetsPropsResponseDto = propertiesService.addProperties(session, inferredPropertyRequestDto);
		// Only the validation failure is mapped to an error response here. Exceptions from the
		// service calls are not caught in this method.
		return GuidesResponse.success(assetsPropsResponseDto);
	}

}
