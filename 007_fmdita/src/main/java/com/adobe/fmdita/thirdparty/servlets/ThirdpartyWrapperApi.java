/*
 * Accepts a POST naming a target url, request headers, body data and an HTTP method, checks them,
 * and passes them to ThirdpartyWrapperApiService.makeHttpCall, whose string result is written back
 * as the success response. The checks run in a fixed order: url, then headers, then method. The
 * first one that fails sends a 400 INVALID_REQUEST_PARAMS error and returns, so later checks never
 * run. Any exception along the way becomes a 400 TECHNICAL_ERROR response carrying the exception
 * message.
 */
package com.adobe.fmdita.thirdparty.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.thirdparty.dto.ThirdpartyWrapperApiData;
import com.adobe.fmdita.thirdparty.services.ThirdpartyWrapperApiService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.SlingServletException;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is used to make HTTP calls and returns JSON response.
 * 
 * <p>
 * To handle POST requests
 * 
 * @servlet.path {/bin/dxml/thirdparty/api}
 * @servlet.httpmethods {POST}
 *</p>
 */
@SlingServlet(paths = "/bin/dxml/thirdparty/api", methods = "POST", metatype = false)
public class ThirdpartyWrapperApi extends SlingAllMethodsServlet {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * The verbs a caller may ask for. The method is upper-cased before lookup, so "patch" is
	 * accepted, while a verb outside the list, such as "HEAD", is rejected.
	 */
	protected final static List<String> httpMethods = Arrays.asList("GET", "POST", "PUT", "DELETE", "PATCH");
	
	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws SlingServletException, IOException {		
		try {
			// read all params from the request
			String url = request.getParameter("url");
			String data = request.getParameter("data");
			String headers = request.getParameter("headers");
			String method = request.getParameter("method");
						
			// The constructor takes url, headers, data, method, which is not the order the
			// parameters were read in.
			ThirdpartyWrapperApiData servletdata = new ThirdpartyWrapperApiData(url, headers, data, method);
			
			// The rule for what counts as invalid lives in ThirdpartyWrapperApiData.
			if (servletdata.invalidUrl()) {
				log.warn("Error while getting endpoint");
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Empty Url");
				ResponseUtils.sendErrorResponse(response, error.toString(), 400);
				return;
			}
			
			if (servletdata.invalidHeaders()) {
				log.warn("Error while getting authorization token");
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Empty Authorization token");
				ResponseUtils.sendErrorResponse(response, error.toString(), 400);	
				return;
			}
		
			// isEmpty catches both null and "" before toUpperCase runs, so a missing method
			// parameter gets a 400 instead of throwing.
			if (StringUtils.isEmpty(method) || !httpMethods.contains(method.toUpperCase())) {
				log.warn("Error while getting http method");
				DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Http method");
				ResponseUtils.sendErrorResponse(response, error.toString(), 400);	
				return;
			}
		
			// Only reached when url, headers and method have all passed.
			String result = ThirdpartyWrapperApiService.makeHttpCall(servletdata);
			ResponseUtils.sendSuccessResponse(response, result);
			
		} catch (Exception e) {
			// Failures from the service call end up here too, and they also get status 400.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");
		}
	}

}
