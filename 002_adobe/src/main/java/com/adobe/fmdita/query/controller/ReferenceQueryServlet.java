/*
 * Serves the safe-delete reference report in two steps. POST keeps the requested items that the
 * caller's own resolver can read, joins them with semicolons and passes them with the user ID to
 * the service, which queues a background job and returns its ID at once. GET takes a jobId query
 * parameter and asks the service for that job's status and, once it has finished, the parsed
 * report. The caller's resolver is used for the readability check on POST and, on GET, is adapted
 * to a JCR session for the status lookup.
 */
package com.adobe.fmdita.query.controller;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.query.dto.DeleteAssetRequestDto;
import com.adobe.fmdita.query.dto.ReferenceQueryJobDto;
import com.adobe.fmdita.query.service.ReferenceQueryService;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.annotations.Post;
import com.adobe.guides.api.dto.GuidesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/bin/guides/v1/assets/query", tags = {"Assets"}, authorizations = {
        @Authorization(value = "BasicAuth")}, produces = "application/json", consumes = "application/json")
@Component(
        service = {Servlet.class},
        property = {
                "service.description = Guides Servlet to fetch asset references for safe delete",
                "sling.servlet.paths=/bin/guides/v1/assets/query/references",
                "sling.servlet.paths.strict=true",
                "sling.servlet.methods=POST",
                "sling.servlet.methods=GET"
        })
public class ReferenceQueryServlet extends GuidesServletBase {
	
	private static final Logger log = LoggerFactory.getLogger(ReferenceQueryServlet.class);
	public static final String API_URL_BASE = "/bin/guides/v1/assets/query";
	public static final String API_URL_SUFFIX = "references";
	
	// Injected by OSGi; both handlers delegate all job creation and status work to this service.
	@Reference
	private ReferenceQueryService referenceQueryService;
	
	@ApiOperation(httpMethod = "POST", value = "API to start job to get references for delete job", nickname = "" +
			API_URL_SUFFIX)
	@ApiImplicitParams({
			@ApiImplicitParam(value = "Delete Asset Request Dto", paramType = "body", dataType = "com.adobe.fmdita" +
					".query" +
					".dto" +
					".DeleteAssetRequestDto", required = true)
	})
	@ApiResponses({
			@ApiResponse(code = 200, message = "Success", response = ReferenceQueryJobDto.class),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access")
	})
	@Post
	public GuidesResponse startSafeDeleteReferencesJob(DeleteAssetRequestDto deleteAssetRequestDto, ResourceResolver
			resolver) throws IOException {
		log.info("Received request to get safe delete report");
		// Stays empty when the request has no items, and a job is still queued with the empty
		// string.
		String itemString = "";
		if (deleteAssetRequestDto.getItems() != null && !deleteAssetRequestDto.getItems().isEmpty()) {
			List<String> readableItems = new ArrayList<>();
			for (String item : deleteAssetRequestDto.getItems()) {
				// An item is kept only when every path inside it resolves for this caller, so
				// paths the caller cannot see never reach the job, which runs under a service
				// user.
				if (isReadable(item, resolver)) {
					readableItems.add(item);
				}
			}
			// Example: readable items "a" and "b%3Bc" join to "a;b%3Bc". The job URL-decodes the
			// whole string before splitting on ";", so it ends up with three paths: a, b and c.
			itemString = String.join(";", readableItems);
		}
		// Stored as a job property. The job only uses it for logging.
		String userId = resolver.getUserID();
		ReferenceQueryJobDto patchResponse = referenceQueryService.createReferenceJob(itemString, userId);
		return GuidesResponse.success(patchResponse);
	}
	
	@ApiOperation(httpMethod = "GET", value = "API to get job status of getting references for safe delete", nickname =
			"" + API_URL_SUFFIX)
	@ApiImplicitParams({
			@ApiImplicitParam(name = "jobId", value = "JobId", paramType = "query", dataType = "string", required =
					true)
	})
	@ApiResponses({
			@ApiResponse(code = 200, message = "Success", response = ReferenceQueryJobDto.class),
			@ApiResponse(code = 400, message = "Invalid Input", response = DxmlApiError.class),
			@ApiResponse(code = 500, message = "Internal Server Error", response = DxmlApiError.class),
			@ApiResponse(code = 401, message = "Unauthorized Access")
	})
	@Get
	public GuidesResponse getSafeDeleteReferenceStatus(Map<String, String[]> parameterMap, ResourceResolver
			resourceResolver) throws IOException {
		// validate params
		if (!parameterMap.isEmpty() && parameterMap.containsKey("jobId")) {
			// Only the first jobId value is used, and any further values are ignored.
			String jobId = parameterMap.get("jobId")[0];
			Session session = resourceResolver.adaptTo(Session.class);
			ReferenceQueryJobDto patchResponse = referenceQueryService
					.getReferenceJobStatus(jobId, session);
			return GuidesResponse.success(patchResponse);
		}
		// Any GET without a jobId parameter, including one with no parameters at all, gets a 400
		// with INVALID_REQUEST_PARAMS.
		DxmlApiError error = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
				"Missing parameters for fetching references for safe delete");
		return GuidesResponse.error(error, 400);
	}
	
	// Returns false for a null item. Otherwise it returns true only when every non-empty path in
	// the URL-decoded item resolves through the resolver. Example: "/content/dam/x/;" decodes and
	// splits to "/content/dam/x/", which String.split leaves without a trailing empty entry; the
	// slash is trimmed and "/content/dam/x" is looked up.
	private boolean isReadable(String item, ResourceResolver resolver) throws IOException {
		if (item == null) {
			return false;
		}
		for (String path : URLDecoder.decode(item, "UTF-8").split(";")) {
			// Trims one trailing slash, the same form sanitizePath in the service produces, so the
			// lookup sees the path the job will walk.
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			// Empty segments, such as those from ";;" or an empty item, are skipped rather than
			// failing the item, so "" counts as readable.
			if (!path.isEmpty() && resolver.getResource(path) == null) {
				return false;
			}
		}
		return true;
	}
}
