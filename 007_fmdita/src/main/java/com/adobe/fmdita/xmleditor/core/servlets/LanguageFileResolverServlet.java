/*
 * Exposes GET /bin/guides/v1/language/resolver, which returns the language file for a locale as a
 * map. getLanguageFile, marked @Get, receives the request parameter map and a resource resolver.
 * It checks the lang parameter, passes the resolver and the locale to the injected
 * LanguageFileResolverService, and wraps the returned map in a GuidesResponse. The Swagger
 * annotations describe the same inputs and status codes for API documentation.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.services.LanguageFileResolverService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Api(value = LanguageFileResolverServlet.BASE_API_PATH, tags = "Internationalization Support",
        authorizations = @Authorization("BasicAuth"), produces = "application/json")
@Component(service = {Servlet.class},
        property = {
                "service.description=Internationalization Resolver Servlet",
                "sling.servlet.paths=" + LanguageFileResolverServlet.BASE_API_PATH + "/"
                        + LanguageFileResolverServlet.RESOLVER_API,
                "sling.servlet.methods=GET"
        }
)
public class LanguageFileResolverServlet extends GuidesServletBase {
    // Joined with RESOLVER_API to form the registered servlet path and also used as the Swagger
    // @Api value, so changing either constant changes the URL that clients call.
    public static final String BASE_API_PATH = "/bin/guides/v1/language";
    public static final String RESOLVER_API = "resolver";

    // Injected by OSGi Declarative Services; as a static, mandatory field reference by default,
    // the servlet is not activated until a LanguageFileResolverService is available.
    @Reference
    private LanguageFileResolverService service;

    @ApiOperation(httpMethod = "GET",
            value = "API to get the language file after resolving it from overlayed file",
            nickname = LanguageFileResolverServlet.RESOLVER_API)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "lang", value = "Language locale in 2 letter format",
                    required = true, dataType = "string", paramType = "query")
    )
    @ApiResponses({
            // The 200 entry returns the resolved map; the 400 entry covers both error branches of
            // getLanguageFile, and both of them use SC_BAD_REQUEST.
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success",
                    response = HashMap.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input",
                    response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    message = "Internal Server Error",
                    response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED,
                    message = "Unauthorized Access")
    })
    @Get
    public GuidesResponse getLanguageFile(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        // Rejects the request unless lang has a non-empty first value. The length check runs
        // before indexing [0] so an empty array cannot throw; for example "?lang=" yields an array
        // holding "" and fails the last test.
        if (parameterMap.isEmpty() || !parameterMap.containsKey("lang")
                || parameterMap.get("lang").length == 0 || parameterMap.get("lang")[0].isEmpty()) {
            return GuidesResponse.error(new DxmlApiError(
                    DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Language locale missing"),
                    HttpServletResponse.SC_BAD_REQUEST);
        }

        // Only the first value is used, so "?lang=fr&lang=de" resolves "fr".
        String language = parameterMap.get("lang")[0];
        HashMap languageFile = service.resolveLanguageFile(resourceResolver, language);
        // A null or an empty map from the service both count as a missing file and are reported as
        // 400 with RESOURCE_DOES_NOT_EXISTS rather than as 404.
        if (languageFile == null || languageFile.isEmpty()) {
            return GuidesResponse.error(new DxmlApiError(
                    DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS, "Language file does not exist"),
                    HttpServletResponse.SC_BAD_REQUEST);
        }
        // The raw map becomes the success payload unchanged.
        return GuidesResponse.success(languageFile);
    }
}
