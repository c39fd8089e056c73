package com.adobe.fmdita.xmleditor.userlist.service;

import com.adobe.fmdita.xmleditor.userlist.dto.GetAllUsersRequestDto;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class related to request param management
 *
 */
@Component(service = RequestParamMgrService.class)
public class RequestParamMgrService {
	
	private static final Logger logger = LoggerFactory.getLogger(RequestParamMgrService.class);

	/**
	 * Validate and extract all needed params from request
	 * 
	 * @param parameterMap parameters of the request
	 * @param getAllUsersRequestDto {@link GetAllUsersRequestDto} Dto to set all the extracted params
	 * @return {@link GetAllUsersRequestDto} all the extracted params set inside the dto
	 * 
	 */
	public GetAllUsersRequestDto validateGetAllUsersRequestParams(Map<String, String[]> parameterMap, GetAllUsersRequestDto getAllUsersRequestDto) {

		// Roles default to the single wildcard "*", so a request without a roles parameter turns
		// role filtering off below.
		String[] roles = getStringArrayParameterFromMap(parameterMap, "roles", new String[] { "*" });
		// Only an exact one-element array holding "*" disables role filtering; "*" sent together
		// with other roles keeps filtering on.
		if (Arrays.equals(roles, new String[] { "*" })) {
			getAllUsersRequestDto = getAllUsersRequestDto.setUseRoles(false);
		}
		else {
			getAllUsersRequestDto = getAllUsersRequestDto.setUseRoles(true);
		}
		
		String path = getParameterFromMap(parameterMap, "path", "/content/dam");
		String fuzzySearchTerm = getParameterFromMap(parameterMap, "searchTerm", "");
		int offset = 0;
		int currentPage = -1;
		int limit = -1;
		// A missing or non-numeric currentPage or limit ends up as -1, which means no paging.
		String currentPageParam = getParameterFromMap(parameterMap, "currentPage", "-1");
		currentPage = convertStringToInteger(currentPageParam, -1);
		String limitParam = getParameterFromMap(parameterMap, "limit", "-1");
		limit = convertStringToInteger(limitParam, -1);
		// a page was requested without a page size: use the default page size
		if (currentPage >= 0 && limit < 0) {
			limit = 50;
		}
		// Offset counts whole pages, e.g. currentPage 2 with limit 50 gives offset 100. A limit of
		// 0 skips this and leaves offset at 0.
		if (limit > 0 && currentPage >= 0) {
			offset = currentPage * limit;
		}
		List<String> userRoles = Arrays.asList(roles);
		getAllUsersRequestDto = getAllUsersRequestDto
									.setUserRoles(userRoles)
									.setPath(path)
									.setFuzzySearchTerm(fuzzySearchTerm)
									.setLimit(limit)
									.setOffset(offset)
									.setCurrentPage(currentPage);
		return getAllUsersRequestDto;
	}
	
	/**
	 * Returns defaultValue when str is not a valid int; a null str also throws
	 * NumberFormatException and gets the default.
	 */
	public int convertStringToInteger(String str, int defaultValue){
		int value;
		try {
			value = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			logger.debug("failed to convert string to number ");
			value = defaultValue;
		}
		return value;
		
	}
	/**
	 * gets a particular parameter from the request or default to a value if it is not found
	 *
	 * @param parameterMap parameters of the request
	 * @param key {@link String} key of the parameter whose value we need to get
	 * @param defaultValue {@link String}default value for the param to be set t if not found from the request
	 * @return {@link String} value of the param
	 *
	 */
	public String getParameterFromMap(Map<String,String[]> parameterMap, String key, String defaultValue) {
		String valueFromRequest;
		// Only the first value of a multi-valued parameter is used. A key that maps to an empty
		// array throws here.
		if (!parameterMap.isEmpty() && parameterMap.containsKey(key)) {
			valueFromRequest = parameterMap.get(key)[0];
		}
		else {
			valueFromRequest = defaultValue;
		}
		return valueFromRequest;
	}


	/**
	 * gets a particular parameter from the request as a string array or default to a value if it is not found
	 * @param parameterMap parameters of the request
	 * @param key key of the parameter whose values we need to get
	 * @param defaultValue value returned if the parameter is not found
	 * @return values of the param
	 */
	public String[] getStringArrayParameterFromMap(Map<String,String[]> parameterMap, String key, String[] defaultValue) {
		String[] valueFromRequest;
		if(!parameterMap.isEmpty() && parameterMap.containsKey(key)) {
			// Returns the request's array itself, so every value of a repeated parameter is kept.
			valueFromRequest = parameterMap.get(key);
		}
		else {
			valueFromRequest = defaultValue;
		}
		return valueFromRequest;
	}

}
