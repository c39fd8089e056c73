/*
 * Serves baseline listings over Sling at a fixed path: GET lists the baselines under a map path,
 * optionally narrowed by a state filter, and POST lists those matching one baseline name with no
 * state filter. Both handlers adapt the request's resource resolver to a JCR Session, URL-decode
 * the path and pass it to BaselineUtils to turn a UUID-form path into a repository path, then hand
 * it with the session to BaselineListService. The resulting list is serialised by a Gson instance
 * built in activate, so activation must come before any request. Missing parameters and failures
 * are answered with a DxmlApiError body and a 400 or 500 status.
 */
package com.adobe.dxml.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineListInfoDto;
import com.adobe.dxml.enums.BaselineStates;
import com.adobe.dxml.service.BaselineListService;
import com.adobe.dxml.util.common.BaselineUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to return list of baselines at a particular path, optionally
 * filtered by baseline state
 * 
 *
 */

@Component(service = Servlet.class, property = { Constants.SERVICE_DESCRIPTION + "=Baseline list API",
		"sling.servlet.paths=/bin/dxml/baselines", "sling.servlet.paths.strict=true",
		"sling.servlet.methods=" + HttpConstants.METHOD_GET, "sling.servlet.methods=" + HttpConstants.METHOD_POST })
public class BaselineListController extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory.getLogger(BaselineListController.class);

	// Supplied by OSGi injection; transient keeps it out of the servlet's Java serialisation.
	@Reference
	transient BaselineListService baselineListService;

	// Built in activate rather than at declaration, so it stays null until the component is
	// activated.
	private transient Gson gson;

	@Reference
	BaselineUtils baselineUtils;

	@Activate
	public void activate() {
		this.gson = new Gson();
	}

	// Reads path (required), filter and addCreateCriteria; filter=all is upper-cased to match
	// BaselineStates.ALL, a blank filter also means ALL, and a name with no matching constant
	// makes valueOf throw IllegalArgumentException, answered as 400 Invalid Params.
	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String path = request.getParameter("path");
		// Null, empty or whitespace-only paths are rejected with 400 before any repository work.
		if (StringUtils.isBlank(path)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
					"Missing required param: path");
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		// Decoding runs outside the try, so a malformed percent escape throws
		// IllegalArgumentException out of doGet instead of reaching the catch blocks below.
		path = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(path, "UTF-8"), session);

		String filterParam = request.getParameter("filter");
		Boolean addCreateCriteria = baselineUtils.getBooleanRequestParameter(request.getParameter("addCreateCriteria"));

		BaselineStates filter;

		try {

			if (StringUtils.isBlank(filterParam)) {
				filter = BaselineStates.ALL;
			} else {
				filter = BaselineStates.valueOf(filterParam.toUpperCase());
			}

			List<BaselineListInfoDto> baselines = baselineListService.getBaselineList(path, filter, addCreateCriteria,
					session);

			// Status and content type are set before the body is written so they go out with the
			// first flush.
			response.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().write(gson.toJson(baselines));

		} catch (RepositoryException e) {
			// Repository failures are reported as 400 with CODE_ERROR; only the path is logged,
			// not the exception.
			log.error("Failed to read baselines at {}", path);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
					"Error in getting baseline from repository");
			response.getWriter().write(dxmlApiError.toString());
		} catch (IllegalArgumentException e) {
			// Besides an unknown filter name, any IllegalArgumentException thrown inside the
			// service call also lands here and gets the same 400 answer.
			log.debug("Invalid filter: {}", filterParam);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS, "Invalid Params");
			response.getWriter().write(dxmlApiError.toString());
		} catch (Exception e) {
			// Any other failure becomes a 500 with TECHNICAL_ERROR and a logged stack trace.
			log.error("Exception at get baselineList", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Some exception occurred");
			response.getWriter().write(dxmlApiError.toString());
		}
	}

	// Both path and baselineName are required and checked in that order, so a request missing both
	// reports only the path; the name is URL-decoded at the service call and the filter is fixed
	// to ALL.
	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		String path = request.getParameter("path");
		String baselineName = request.getParameter("baselineName");

		if (StringUtils.isBlank(path)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
					"Missing required param: path");
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		if (StringUtils.isBlank(baselineName)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
					"Missing required param: baselineName");
			response.getWriter().write(dxmlApiError.toString());
			return;
		}

		// Resolved the same way as in doGet, again before the try block.
		path = baselineUtils.convertUUIDPathToPath(URLDecoder.decode(path, "UTF-8"), session);

		Boolean addCreateCriteria = baselineUtils.getBooleanRequestParameter(request.getParameter("addCreateCriteria"));

		BaselineStates filter;

		try {

			filter = BaselineStates.ALL;

			List<BaselineListInfoDto> baselines = baselineListService.getBaselineListForABaselineName(path, filter,
					addCreateCriteria, session, URLDecoder.decode(baselineName, "UTF-8"));

			response.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().write(gson.toJson(baselines));

		} catch (RepositoryException e) {
			// Same mapping as doGet: repository errors give 400, anything else 500.
			log.error("Failed to read baselines at {}", path);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.CODE_ERROR,
					"Error in getting baseline from repository");
			response.getWriter().write(dxmlApiError.toString());
		} catch (Exception e) {
			log.error("Exception at get baselineList", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Some exception occurred");
			response.getWriter().write(dxmlApiError.toString());
		}
	}

}
