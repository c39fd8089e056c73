/*
 * Serves GET requests on the group-users path by turning the request parameter map into a
 * GetAllUsersRequestDto through RequestParamMgrService and checking its fuzzy search term. Valid
 * requests are handed to UsersService, and its AllUsersResponseDto is returned as a success
 * response. The search term must be checked before the lookup, so a missing or too-short term
 * never reaches UsersService.
 */
package com.adobe.fmdita.xmleditor.userlist.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.xmleditor.userlist.dto.AllUsersResponseDto;
import com.adobe.fmdita.xmleditor.userlist.dto.GetAllUsersRequestDto;
import com.adobe.fmdita.xmleditor.userlist.service.RequestParamMgrService;
import com.adobe.fmdita.xmleditor.userlist.service.UsersService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;

import java.util.Map;

import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class, property = {
    "service.description = Guides Get All Users of a group",
    "sling.servlet.paths=/bin/guides/v1/group/users",
    "sling.servlet.paths.strict=true",
    "sling.servlet.methods=GET"
})
public class GetAllUsers extends GuidesServletBase {
    private static final Logger logger = LoggerFactory.getLogger(GetAllUsers.class);

    @Reference
    private UsersService usersService;

    @Reference
    private RequestParamMgrService requestParamMgrService;

    @Get
    public GuidesResponse getAllUsers(Map<String, String[]> parameterMap, ResourceResolver resourceResolver) {
        GetAllUsersRequestDto getAllUsersRequestDto = new GetAllUsersRequestDto();
        // The validation service returns the DTO to use, so the result is reassigned rather than
        // relying on the empty instance passed in.
        getAllUsersRequestDto = requestParamMgrService.validateGetAllUsersRequestParams(parameterMap,
            getAllUsersRequestDto);
        // A null, empty or whitespace-only search term is rejected with HTTP 400.
        if (StringUtils.isBlank(getAllUsersRequestDto.getFuzzySearchTerm())) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Search term is missing ");
            return GuidesResponse.error(error, 400);
        } else if (getAllUsersRequestDto.getFuzzySearchTerm().length() < 3) {
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Search term should be of atleast length 3 ");
            return GuidesResponse.error(error, 400);
        }

        // Reached only with a non-blank term of at least three characters.
        AllUsersResponseDto users = usersService.getAllUsers(getAllUsersRequestDto);
        return GuidesResponse.success(users);
    }
}
