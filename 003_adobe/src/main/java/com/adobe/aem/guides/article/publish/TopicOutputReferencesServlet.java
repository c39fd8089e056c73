/*
 * Exposes two endpoints over single-topic output references: a GET that lists the references
 * recorded for a topic, and a DELETE that removes one recorded reference. Both read a map of
 * string arrays and use only the first value of each parameter. The topic may be given as a path
 * or a UUID, chosen by the optional type parameter. Listing passes the topic and its reference
 * type to TopicOutputReferencesService, while deletion first turns a UUID into a path and then
 * checks and deletes through OutputReferenceStore. Any IllegalArgumentException raised inside
 * either handler becomes a 400 response carrying its message.
 */
package com.adobe.aem.guides.article.publish;

import com.adobe.dxml.article.publish.singletopicpublishing.dto.TopicOutputReferencesDto;
import com.adobe.dxml.article.publish.singletopicpublishing.services.SingleTopicOutputType;
import com.adobe.dxml.article.publish.singletopicpublishing.services.TopicOutputReferencesService;
import com.adobe.dxml.article.publish.singletopicpublishing.store.OutputReferenceStore;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.BasePath;
import com.adobe.guides.api.annotations.Delete;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Map;

import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Api(
        value = TopicOutputReferencesServlet.API_URL_BASE,
        tags = {"Single Topic Publishing"},
        authorizations = {@Authorization("BasicAuth")},
        produces = "application/json")
@BasePath(TopicOutputReferencesServlet.API_URL_BASE)
@Component(
        service = Servlet.class,
        property= {
                "service.description = Guides Output References Servlet",
                "sling.servlet.paths=" + TopicOutputReferencesServlet.API_URL_BASE + "/" + TopicOutputReferencesServlet.API_OUTPUT_LIST,
                "sling.servlet.paths=" + TopicOutputReferencesServlet.API_URL_BASE + "/" + TopicOutputReferencesServlet.API_OUTPUT_DELETE,
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=GET",
                "sling.servlet.methods=DELETE"
        }
)
public class TopicOutputReferencesServlet extends GuidesServletBase {
    public static final String API_URL_BASE = "/bin/guides/v1/topic/output";
    public static final String API_OUTPUT_LIST = "list";
    public static final String API_OUTPUT_DELETE = "delete";
    public static final String API_PARAM_TOPIC = "topic";
    public static final String API_PARAM_TYPE = "type";
    public static final String API_PARAM_FILTER = "filter";
    public static final String API_PARAM_OUTPUT_REFERENCE_PATH = "outputReferencePath";
    // Used as the type value when the DELETE request sends an empty type, so that the empty string
    // never reaches ReferenceType.fromValue.
    public static final String PATH = "path";

    // Validates a topic against its reference type and builds the list response.
    @Reference
    private transient TopicOutputReferencesService topicOutputReferencesService;

    // Used only by the DELETE handler, first for the existence check and then for the removal.
    @Reference
    private transient OutputReferenceStore outputReferenceStore;

    @ApiOperation(httpMethod = "GET", value = "API to get topic output references from output reference store", nickname = "list")
    @ApiImplicitParams({
            @ApiImplicitParam(name = API_PARAM_TOPIC,
                    value = "Topic Path",
                    required = true,
                    dataType = "string",
                    paramType = "query"
            ),
            @ApiImplicitParam(name = API_PARAM_TYPE,
                    value = "Path or Uuid",
                    dataType = "string",
                    paramType = "query"
            ),
            @ApiImplicitParam(name = API_PARAM_FILTER,
                    value = "Output Type",
                    dataType = "string",
                    paramType = "query"
            )
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Success", response = TopicOutputReferencesDto.class),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
            @ApiResponse(code = 401, message = "Unauthorized Access")
    })
    @Get(API_OUTPUT_LIST)
    public GuidesResponse getOutputReferencesForTopic(Map<String, String[]> parameterMap,
                                                      ResourceResolver resourceResolver) {
        try {
            // Only topic is required here; type and filter are optional, so a request such as
            // "?topic=/a.dita" passes this check with both left at their defaults.
            if(parameterMap.isEmpty() || !parameterMap.containsKey(API_PARAM_TOPIC)) {
                return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER,
                        "Topic param is missing to fetch references"), 400);
            }
            // The session is adapted once and shared by the validation call and the lookup call
            // below.
            Session session = resourceResolver.adaptTo(Session.class);
            String topic = parameterMap.get(API_PARAM_TOPIC)[0];
            // PATH is the default. Validation of the topic against its type runs only when the
            // type parameter is present, so a request without type reaches the service unchecked.
            ReferenceType  type  = ReferenceType.PATH;
            if (parameterMap.containsKey(API_PARAM_TYPE)) {
                // An empty type such as "?topic=/a.dita&type=" maps straight to PATH without
                // calling fromValue. A UUID topic stays as given and is passed on together with
                // its type.
                type = StringUtils.isEmpty(parameterMap.get(API_PARAM_TYPE)[0]) ? ReferenceType.PATH :
                        ReferenceType.fromValue(parameterMap.get(API_PARAM_TYPE)[0]);
                topicOutputReferencesService.checkIfPathOrUuidIsValid(type, topic, resourceResolver, session);
            }
            // An absent filter leaves outputType as an empty string, not null, when it reaches the
            // service.
            String outputType = "";
            if (parameterMap.containsKey(API_PARAM_FILTER)) {
                outputType = parameterMap.get(API_PARAM_FILTER)[0];
            }
            TopicOutputReferencesDto topicOutputReferencesDto = topicOutputReferencesService
                    .getTopicOutputReferencesResponseDto(outputType, topic, type, session);
            return GuidesResponse.success(topicOutputReferencesDto);
        } catch(IllegalArgumentException e) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                    e.getMessage()), 400);
        }
    }

    // Requires topic, outputReferencePath and filter together; type stays optional. Any missing
    // key throws IllegalArgumentException, which the DELETE handler turns into a 400. The method
    // returns the topic in path form, ready for the store.
    private String validateAllReqParamsAndGetTopic(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        if(parameterMap.isEmpty() || !parameterMap.containsKey(API_PARAM_TOPIC)
                || !parameterMap.containsKey(API_PARAM_OUTPUT_REFERENCE_PATH) || !parameterMap.containsKey(API_PARAM_FILTER)) {
            throw new IllegalArgumentException("Wrong parameters for deleting output references from output reference store");
        }
        String topic = parameterMap.get(API_PARAM_TOPIC)[0];
        return validateTypeReqParam(parameterMap, topic, resourceResolver);
    }

    // Returns the topic unchanged unless a type parameter is present. When it is, the method
    // validates the topic against that type and converts a UUID to its path. Missing type: the
    // topic is returned as sent, unvalidated.
    private String validateTypeReqParam(Map<String, String[]> parameterMap, String topic, ResourceResolver resourceResolver) {
        Session session = resourceResolver.adaptTo(Session.class);
        if (parameterMap.containsKey(API_PARAM_TYPE)) {
            String typeFromReq = parameterMap.get(API_PARAM_TYPE)[0];
            // Unlike the GET handler, an empty type becomes the string PATH and is parsed by
            // fromValue rather than being set as the enum directly.
            if(typeFromReq.isEmpty()){
                typeFromReq = PATH;
            }
            ReferenceType  type  = ReferenceType.fromValue(typeFromReq);
            topicOutputReferencesService.checkIfPathOrUuidIsValid(type, topic, resourceResolver, session);
            // The store is queried by path, so a UUID topic must be resolved through the session
            // before it is used.
            if(ReferenceType.UUID.equals(type)) {
                return UuidUtils.getPathFromUUID(topic, session);
            }
        }
        return topic;
    }

    @ApiOperation(httpMethod = "DELETE", value = "API to delete output reference", nickname = "delete")
    @ApiImplicitParams({
            @ApiImplicitParam(name = API_PARAM_TOPIC,
                    value = "topic path or uuid",
                    required = true,
                    dataType = "string",
                    paramType = "query"
            ),
            @ApiImplicitParam(name = API_PARAM_OUTPUT_REFERENCE_PATH,
                    value = "Path of the output reference",
                    required = true,
                    dataType = "string",
                    paramType = "query"
            ),
            @ApiImplicitParam(name = API_PARAM_FILTER,
                    value = "Output Type",
                    required = true,
                    dataType = "string",
                    paramType = "query"
            ),
            @ApiImplicitParam(name = API_PARAM_TYPE,
                    value = "Path or Uuid",
                    dataType = "string",
                    paramType = "query"
            )
    })
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "No Content"),
            @ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
            @ApiResponse(code = 404, message = "Not Found", response = DxmlApiError.class),
            @ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class)
    })
    @Delete(API_OUTPUT_DELETE)
    public GuidesResponse deleteOutputReference(Map<String, String[]> parameterMap,
                                                ResourceResolver resourceResolver) {
        try {
            // Validation runs first; it guarantees that the outputReferencePath and filter keys
            // exist, so the two get(...)[0] calls below cannot hit a missing key.
            String topic = validateAllReqParamsAndGetTopic(parameterMap, resourceResolver);
            String outputReferencePath = parameterMap.get(API_PARAM_OUTPUT_REFERENCE_PATH)[0];
            String filter = parameterMap.get(API_PARAM_FILTER)[0];
            // The filter string is converted to SingleTopicOutputType; the same typed value is
            // used for both the existence check and the deletion.
            SingleTopicOutputType outputType = SingleTopicOutputType.getValue(filter);
            // Checking existence first means that a reference not recorded for this topic and
            // output type returns 404 instead of reaching the delete call.
            boolean isReferencePathFound = outputReferenceStore.
                    isOutputReferencePathFound(topic, outputReferencePath, outputType);
            if(!isReferencePathFound) {
                DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                        "Reference for deletion not found");
                return GuidesResponse.error(error, 404);
            }
            outputReferenceStore.deleteOutputReferencesForTopic(topic, outputReferencePath, outputType);
            // Success is reported as status 204 with a null error object rather than a success
            // payload.
            return GuidesResponse.error(null, 204);
        } catch (IllegalArgumentException e) {
            return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                    e.getMessage()), 400);
        }
    }
}
