/*
 * Gives API servlets one request pipeline: GET, POST and DELETE all run handleGetOrPost, which
 * calls the subclass's validate, then handleRequest, then reads getApiResponse and serializes it
 * with Gson. Subclasses must therefore leave their result where getApiResponse can find it by the
 * time handleRequest returns. The response's status object receives the elapsed time and also
 * supplies the HTTP status code. DoxApiException and GuidesException map to 412 and any other
 * exception to 400.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.response.GenericApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.utils.core.exception.DoxApiException;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract API servlet that validates and handles GET, POST and DELETE requests the same way
 * and writes the sub class's API response as JSON.
 *
 */
public abstract class DoxAbstractApiServlet extends SlingAllMethodsServlet 
{
	private final Logger LOG = LoggerFactory.getLogger(DoxAbstractApiServlet.class);
	public static final String CONTENT_TYPE_JSON = "application/json";
	
	protected abstract void handleRequest(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ApplicationException;
	
	protected abstract ApiResponse getApiResponse();

	protected abstract void validate(SlingHttpServletRequest req);

	
	/* (non-Javadoc)
	 * @see org.apache.sling.api.servlets.SlingAllMethodsServlet#doPost(org.apache.sling.api.SlingHttpServletRequest, org.apache.sling.api.SlingHttpServletResponse)
	 */
	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
		handleGetOrPost(req,resp);
	}

	/* (non-Javadoc)
	 * @see org.apache.sling.api.servlets.SlingAllMethodsServlet#doGet(org.apache.sling.api.SlingHttpServletRequest, org.apache.sling.api.SlingHttpServletResponse)
	 */
	@Override
	protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
		handleGetOrPost(req,resp);
	}

	@Override
	protected void doDelete(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
		handleGetOrPost(req,resp);
	}

	/**
	 * If getApiResponse returns null, getStatus throws a NullPointerException, which lands in the
	 * final catch and produces a 400.
	 */
	protected void handleGetOrPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException {
		Gson gson = new Gson();
		String result = "{}";
		try {
			final long start = System.currentTimeMillis();
			validate(req);
			handleRequest(req,resp);
			final long end = System.currentTimeMillis();
			final ApiResponse apiResponse = getApiResponse();
			// The elapsed time covers validate and handleRequest only; for example a start of 1000
			// and an end of 1250 store 250 ms on the status before serialization.
			apiResponse.getStatus().setTime(end-start);
			result = gson.toJson(apiResponse);

			LOG.debug("API Response: '{}'", result);

			writeJsonResponse(resp, result,	apiResponse.getStatus().getStatus());
		} catch (DoxApiException | GuidesException e) {
			// These exceptions become a GenericApiResponse with a 412 status carrying the
			// exception message, so the client sees that message, and the HTTP status is also 412.
			LOG.error("Request failed", e);
			result = gson.toJson(new GenericApiResponse(StatusUtils.getStatus412(e.getMessage())));
			writeJsonResponse(resp,result,HttpServletResponse.SC_PRECONDITION_FAILED); 
		} catch (Exception e) {
			// Other exceptions get a fixed technical error message and a 400 written through
			// ResponseUtils with a UTF-8 JSON content type, unlike writeJsonResponse.
			final DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,"Failed to process the request");
			LOG.warn("Error occurred in request {}", error, e);
			ResponseUtils.updateStatusOfResponse(resp, HttpServletResponse.SC_BAD_REQUEST, error.toString(),
					"application/json;charset=utf-8");
		}
	}

	/**
	 * Sets the status and content type before obtaining the writer, so both are in place when the
	 * body is printed.
	 */
	protected void writeJsonResponse(SlingHttpServletResponse resp, String json, int httpStatus) throws IOException {
		resp.setStatus(httpStatus);
		resp.setContentType(DoxAbstractApiServlet.CONTENT_TYPE_JSON);
		resp.getWriter().println(json);
	}
	
}
