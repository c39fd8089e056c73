/*
 * Serves the translation-language REST endpoints from one Sling servlet registered at five strict
 * paths, answering GET requests for supported languages, language variables, language copies, root
 * languages and language groups, and one POST that writes language variables. Each handler reads
 * its query parameters from the parameter map and rejects a missing one with a 400 before any
 * repository work. It then hands the lookup to one of three injected services and wraps the result
 * in a GuidesResponse, converting plain string maps into response DTOs where needed. Failures are
 * caught in each handler, logged, and turned into a DxmlApiError with a 400 or 500 status. Only
 * the POST handler calls save on the JCR session itself.
 */
package com.adobe.guides.translation.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.TranslationUtils;
import com.adobe.fmdita.folderprofiles.translation.LanguageGroup;
import com.adobe.fmdita.xmltranslation.dto.request.LanguageVariableApiDto;
import com.adobe.fmdita.xmltranslation.dto.response.SupportedLanguageDto;
import com.adobe.fmdita.xmltranslation.service.TranslationLanguageVariableService;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.translation.dto.response.LanguageCopyResponseDto;
import com.adobe.guides.translation.dto.response.RootLanguageResponseDto;
import com.adobe.guides.translation.utils.TranslationServletUtils;
import com.day.cq.commons.LanguageUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet class contains list of APIs for Language
 *
 */
@Api(value = "/bin/guides/v1/translation/language", tags = { "Translation Languages" }, authorizations = { @Authorization("BasicAuth") }, produces = "application/json", consumes = "application/json")
@BasePath(TranslationLanguageServlet.API_URL_BASE)
@Component(service = {
        Servlet.class }, property = { "service.description=Guides Translation Language Servlet",
                "sling.servlet.paths=" + TranslationLanguageServlet.API_URL_BASE + "/"
                        + TranslationLanguageServlet.LANGUAGE_API_LIST,
                "sling.servlet.paths=" + TranslationLanguageServlet.API_URL_BASE + "/"
                        + TranslationLanguageServlet.LANGUAGE_API_VARIABLE,
                "sling.servlet.paths=" + TranslationLanguageServlet.API_URL_BASE + "/"
                        + TranslationLanguageServlet.LANGUAGE_API_COPIES,
                "sling.servlet.paths=" + TranslationLanguageServlet.API_URL_BASE + "/"
                        + TranslationLanguageServlet.LANGUAGE_API_ROOT,
                "sling.servlet.paths=" + TranslationLanguageServlet.API_URL_BASE + "/"
                        + TranslationLanguageServlet.LANGUAGE_API_GROUPS,
                "sling.servlet.paths.strict=true", "sling.servlet.methods=GET", "sling.servlet.methods=POST" })
public class TranslationLanguageServlet extends GuidesServletBase {
    // Each catch block logs the full exception here before building the error response, so the
    // stack trace goes only to the log and the client sees just the message.
    private static final Logger                  log                = LoggerFactory
            .getLogger(TranslationLanguageServlet.class);

    // Root of every endpoint; each registered Sling path is this base, a slash and one segment,
    // e.g. the list endpoint resolves to /bin/guides/v1/translation/language/list.
    public static final String                   API_URL_BASE       = "/bin/guides/v1/translation/language";
    // Each segment is used twice, in the component's sling.servlet.paths and in its handler's @Get
    // or @Post annotation, so changing a value here changes both together. The variable segment
    // serves both a GET and a POST handler.
    public static final String                   LANGUAGE_API_LIST  = "list";
    public static final String                   LANGUAGE_API_VARIABLE= "variable";
    public static final String                   LANGUAGE_API_COPIES= "copies";
    public static final String                   LANGUAGE_API_ROOT  = "root";
    public static final String                   LANGUAGE_API_GROUPS= "groups";

    // Query parameter names. Handlers read only the first value of each parameter, except lang,
    // whose whole array is passed on.
    private static final String                  API_PARAM_TYPE     = "type";
    private static final String                  API_PARAM_LANG     = "lang";
    private static final String                  API_PARAM_PATH     = "path";
    private static final String                  API_PARAM_FOLDER_PROFILE_ID     = "folderProfileId";
    // Accepted type values for the list endpoint only. The switch matches them exactly and
    // case-sensitively, so type=System falls to the default branch and gets a 400.
    private static final String                  CUSTOM             = "custom";
    private static final String                  SYSTEM             = "system";
    private static final String                  ALL                ="all";

    
    // Injected by OSGi Declarative Services; used only by the list endpoint's all branch.
    @Reference
    private TranslationUtils                     translationUtils;

    // Backs the system and custom list lookups and both variable endpoints, working through the
    // JCR session taken from the caller's resolver.
    @Reference
    private TranslationLanguageVariableService   translationLanguageVariableService;

    // Backs the copies, root and groups endpoints. It takes the ResourceResolver rather than a
    // Session and returns maps or LanguageGroup lists that the handlers pass on or convert.
    @Reference
    private TranslationServletUtils				translationServletUtils;

    /**
     * API to get the list of supported languages for translation. It takes type as
     * input parameter and returns supported languages for the type
     */
    @ApiOperation(httpMethod = "GET", value = "API to get supported languages for translation."
            + " It takes type as input parameter and returns supported languages for the type", 
            nickname = LANGUAGE_API_LIST)
    @ApiImplicitParams({
            // allowableValues only documents the API; the switch below is what actually enforces
            // these three values.
            @ApiImplicitParam(name = API_PARAM_TYPE, value = "Type for language list", required = true, dataType = "string", paramType = "query", allowableValues = "all,custom,system") })
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = SupportedLanguageDto.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Get(LANGUAGE_API_LIST)
    public GuidesResponse getSupportedLanguageList(Map<String, String[]> parameterMap ,ResourceResolver resourceResolver) {
    	// The session comes from the resolver passed in, so the lookups run with whatever access
    	// that resolver has.
    	Session session = resourceResolver.adaptTo(Session.class);
        try {
            // A missing type key gets a 400 without touching the repository. When the key is
            // present only its first value counts, so type=system&type=custom is handled as
            // system.
            if (parameterMap.containsKey(API_PARAM_TYPE)) {
                String type = parameterMap.get(API_PARAM_TYPE)[0];
                // system and custom call the same filtering method and differ only in the
                // repository folder they pass, one under /libs and one under /var. all uses a
                // separate source and takes no session.
                switch (type) {
                    case SYSTEM:
                        List<SupportedLanguageDto> systemLang = translationLanguageVariableService.getFilteredSupportedLanguages(session,
                                "/libs/fmdita/translation/lngvar");
                        return GuidesResponse.success(systemLang);

                    case CUSTOM:
                        List<SupportedLanguageDto> customLang = translationLanguageVariableService.getFilteredSupportedLanguages(session,
                                "/var/dxml/translation/lngvar");
                        return GuidesResponse.success(customLang);

                    case ALL:
                        List<SupportedLanguageDto> allLang = translationUtils.getAllAemSupportedLanguages();
                        return GuidesResponse.success(allLang);

                    // Any other value is echoed back in the error message with a 400.
                    default:
                        return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "type parameter \"" + type + "\" is not supported" ), HttpServletResponse.SC_BAD_REQUEST);
                }
            } else {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "type parameter is missing"), HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (TranslationException | RepositoryException e) {
            // Java requires these specific catches to come before the general one. They report
            // RESOURCE_FETCH_ERROR, while any other exception reports TECHNICAL_ERROR, e.g. an
            // ArrayIndexOutOfBoundsException from an empty type array. Both answer with a 500.
            log.error("Error while fetching wcm configured language list", e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR, e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        } catch (Exception e) {
            log.error("Error while fetching wcm configured language list", e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * API to get language variable. It takes type and language codes as input and provides language variables present for the languages
     */
    @ApiOperation(httpMethod = "GET", value = "API to get language variable."
            + " It takes type and language codes as input and provides language variables present for the languages", 
            nickname = LANGUAGE_API_VARIABLE)
    @ApiImplicitParams({
            // Unlike on the list endpoint, these type values are not checked in this class; the
            // raw string is passed straight to the service.
            @ApiImplicitParam(name = API_PARAM_TYPE, value = "Type for language variable", required = true, dataType = "string", paramType = "query", allowableValues = "merged,custom,system"),
            @ApiImplicitParam(name = API_PARAM_LANG, value = "Language codes", required = true, dataType = "array", paramType = "query") }
            )
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = LanguageVariableApiDto.class),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Get(LANGUAGE_API_VARIABLE)
    public GuidesResponse getLanguageVariable(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        Session session = resourceResolver.adaptTo(Session.class);
        try {
            // Both parameters must be present; if either is absent the request fails with a 400
            // before any lookup.
            if (parameterMap.containsKey(API_PARAM_TYPE) && parameterMap.containsKey(API_PARAM_LANG)) {
                // All lang values are kept, so lang=en&lang=de gives the array {en, de} and both
                // languages are requested in one service call.
                String[] langCodes = parameterMap.get(API_PARAM_LANG);
                String type = parameterMap.get(API_PARAM_TYPE)[0];              

                LanguageVariableApiDto languageVariableApiDto = translationLanguageVariableService.getLanguageVariable(session,
                        langCodes, type);
                return GuidesResponse.success(languageVariableApiDto);
            } else {
                return GuidesResponse.error(
                        new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Request parameter(s) are missing"),
                        HttpServletResponse.SC_BAD_REQUEST);
            } 
        } catch (DxmlInvalidResourceException e) {
            // An invalid-resource error from the service counts as a client error (400,
            // INVALID_REQUEST_PARAMS). This catch must stay above the general Exception catch, or
            // it would never be reached.
            log.error("Invalid resource error during getting language variables" , e);
            return GuidesResponse.error(
                    new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage()),
                    HttpServletResponse.SC_BAD_REQUEST);
        } catch (RepositoryException | IOException e) {
            // Repository and I/O failures become RESOURCE_FETCH_ERROR with a 500; anything else
            // becomes TECHNICAL_ERROR.
            log.error("Error during getting language variables" , e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR, e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        } catch (Exception e) {
            log.error("Error during getting language variables" , e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * API to create/ update/ delete language variable. It takes Object containing language variables to update existing languages variables. This API can be used to create new language variables, update existing language variables and delete existing language variables for provided language codes
     */
    @ApiOperation(httpMethod = "POST", value = "API to create/update/delete language variable."
            + " It takes Object containing language variables to update existing languages variables."
            + " This API can be used to create new language variables, update existing language variables and delete existing language variables for provided language codes", 
            nickname = LANGUAGE_API_VARIABLE)
    @ApiImplicitParams({
            // The body has the same DTO type that the GET variable endpoint returns.
            @ApiImplicitParam(value = "Language variable request", required = true, dataType = "com.adobe.fmdita.xmltranslation.dto.request.LanguageVariableApiDto", paramType = "body")
            }
            )
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Post(LANGUAGE_API_VARIABLE)
    public GuidesResponse postLanguageVariable(LanguageVariableApiDto requestDto, ResourceResolver resourceResolver) {
    	Session session = resourceResolver.adaptTo(Session.class);
        try {
            // The service makes its changes through the caller's session, and session.save() then
            // persists them all in one step. JCR keeps unsaved changes pending in the session, so
            // without the save they would not reach the repository through this call.
            translationLanguageVariableService.processLanguageVariablePostPayload(session,requestDto);
            // If processing throws, the save is skipped and the catch blocks return a 500, so this
            // handler persists nothing from a failed request.
            session.save();
            // Success carries no payload; the client gets only the status.
            return GuidesResponse.success(null);
        } catch (RepositoryException | IOException e) {
            log.error("Error during posting language variables" , e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_FETCH_ERROR, e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            log.error("Error during posting language variables" , e);
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage()),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * API to get language copies for an asset. It takes asset path as input parameter and provides all corresponding language copies of the asset present in language folders with language code
     */
    @ApiOperation(httpMethod = "GET", value = "API to get language copies for an asset."
            + " It takes asset path as input parameter and provides all corresponding language copies of the asset present in language folders with language code", 
            nickname = LANGUAGE_API_COPIES)
    @ApiImplicitParams({
            @ApiImplicitParam(name = API_PARAM_PATH, value = "asset path", required = true, dataType = "string", paramType = "query"),
            }
            )
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = LanguageCopyResponseDto.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Get(LANGUAGE_API_COPIES)
    public GuidesResponse getLanguageCopies(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    	// The path check sits outside the try, so a missing path is a 400. Any error after it,
    	// including an empty value array, is caught below and answered with a 500.
    	if (!parameterMap.containsKey(API_PARAM_PATH)) {
            return GuidesResponse.error(
                    new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Required parameter is missing"),
                    HttpServletResponse.SC_BAD_REQUEST);
        }
		try {
			String path = parameterMap.get(API_PARAM_PATH)[0];

			// Each map from the helper describes one language copy; only its path and language
			// keys are read.
			List<HashMap<String, String>> languageCopies = translationServletUtils.getLanguageCopies(resourceResolver,
					path);

			// Converts each map into a DTO, e.g. {path: P, language: L} becomes
			// LanguageCopyResponseDto(P, L). A missing key gives a null field because HashMap.get
			// returns null, and an empty helper list gives an empty success list.
			List<LanguageCopyResponseDto> languageCopyDtoList = languageCopies.stream()
					.map(entry -> new LanguageCopyResponseDto(entry.get("path"), entry.get("language")))
					.collect(Collectors.toList());

			return GuidesResponse.success(languageCopyDtoList);
		} catch (Exception e) {
			log.error("Error while fetching language copies", e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					e.getMessage()),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
    
    /**
     * API to get root languages for an asset. It takes asset path as input parameter and provides languages for all available language folders
     */
    @ApiOperation(httpMethod = "GET", value = "API to get root languages for an asset."
            + " It takes asset path as input parameter and provides languages for all available language folders", 
            nickname = LANGUAGE_API_ROOT)
    @ApiImplicitParams({
            @ApiImplicitParam(name = API_PARAM_PATH, value = "asset path", required = true, dataType = "string", paramType = "query"),
            }
            )
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = RootLanguageResponseDto.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Get(LANGUAGE_API_ROOT)
    public GuidesResponse getRootLanguages(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    	// As with language copies, a missing path is rejected before the try block.
    	if (!parameterMap.containsKey(API_PARAM_PATH)) {
            return GuidesResponse.error(
                    new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Required parameter is missing"),
                    HttpServletResponse.SC_BAD_REQUEST);
        }
		try {
			String path = parameterMap.get(API_PARAM_PATH)[0];
			// LanguageUtil derives the language root from the path string; the helper then lists
			// the languages available under that root.
			String languageRoot = LanguageUtil.getLanguageRoot(path);

			// A path with no recognizable language root gives null. That case is answered with a
			// 400 instead of being passed to the helper.
			if (languageRoot == null) {
				return GuidesResponse.error(
						new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Language root is not available for provided path"),
						HttpServletResponse.SC_BAD_REQUEST);
			}

			List<HashMap<String, String>> rootLanguages = translationServletUtils.getRootLanguages(languageRoot,
					resourceResolver);

			// Copies the helper's code and displayCode keys into the DTO in that order, e.g.
			// {code: C, displayCode: D} becomes RootLanguageResponseDto(C, D).
			List<RootLanguageResponseDto> rootLanguageDtoList = rootLanguages.stream()
					.map(entry -> new RootLanguageResponseDto(entry.get("code"), entry.get("displayCode")))
					.collect(Collectors.toList());

			return GuidesResponse.success(rootLanguageDtoList);
        } catch (DxmlInvalidResourceException e) {
            // Invalid-resource errors become a 400 with INVALID_REQUEST_PARAMS. Every other
            // failure, repository errors included, falls to the general catch and becomes a 500
            // with TECHNICAL_ERROR.
            log.error("Invalid resource error during getting root languages" , e);
            return GuidesResponse.error(
                    new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, e.getMessage()),
                    HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			log.error("Error while fetching root languages", e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					e.getMessage()),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
    
    /**
     * API to get language groups for folder profile id. It takes folder profile id as input parameter and provides language groups available for the folder profile
     */
    @ApiOperation(httpMethod = "GET", value = "API to get language groups for folder profile id."
            + " It takes folder profile id as input parameter and provides language groups available for the folder profile", 
            nickname = LANGUAGE_API_GROUPS)
    @ApiImplicitParams({
            @ApiImplicitParam(name = API_PARAM_FOLDER_PROFILE_ID, value = "Folder Profile Id", required = true, dataType = "string", paramType = "query"),
            }
            )
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Success", response = LanguageGroup.class, responseContainer = "List"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = HttpServletResponse.SC_UNAUTHORIZED, message = "Unauthorized Access") })
    @Get(LANGUAGE_API_GROUPS)
    public GuidesResponse getLanguageGroups(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
    	// The folder profile id is required; if it is absent the handler returns a 400 before the
    	// try block.
    	if(!parameterMap.containsKey(API_PARAM_FOLDER_PROFILE_ID)) {
    		return GuidesResponse.error(
					new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Required parameter is missing"),
					HttpServletResponse.SC_BAD_REQUEST);
    	}
    	
		try {
			String folderProfileId = parameterMap.get(API_PARAM_FOLDER_PROFILE_ID)[0];

			// The helper's LanguageGroup list is returned as it is, with no DTO conversion as in
			// the copies and root handlers.
			List<LanguageGroup> languageGroupList = translationServletUtils.getLanguageGroupsById(folderProfileId,
					resourceResolver);

			return GuidesResponse.success(languageGroupList);

        } catch (DxmlInvalidResourceException e) {
            // Here an invalid resource maps to RESOURCE_DOES_NOT_EXISTS rather than the
            // INVALID_REQUEST_PARAMS used by the variable and root handlers. The status is still
            // 400.
            log.error("Error while fetching language groups" , e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.RESOURCE_DOES_NOT_EXISTS,
					e.getMessage()), HttpServletResponse.SC_BAD_REQUEST);

		} catch (Exception e) {
			// Any other failure is logged and answered with a 500 and TECHNICAL_ERROR, carrying
			// only the exception message.
			log.error("Error while fetching language groups", e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					e.getMessage()),
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
}
