/*
 * Serves the tag API at /bin/dxml/tags. GET returns all tags from TagsService as a map, and POST
 * reads a JSON tag request from a multipart part and hands it to DoxTagService.createOrUpdateTags.
 * handleRequest stores its result in a per-thread slot that the base class then reads back through
 * getApiResponse on the same thread. Every failure inside handleRequest, including a parse failure
 * or an unsupported method, is rethrown as ApplicationException for the base class to turn into an
 * error response.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.ApiGetTagsResponse;
import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.service.DoxTagService;
import com.adobe.fmdita.service.TagsService;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.utils.core.exception.DoxApiException;
import com.day.cq.tagging.TagManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.Part;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for listing, creating tags
 *
 */
@Component(
		service=Servlet.class,
		property={
				"service.description=DXML Tag API",
				"sling.servlet.paths=" + "/bin/dxml/tags",
				"sling.servlet.methods=POST",
				"sling.servlet.methods=GET"
		})
public class DoxTagApiServlet extends DoxAbstractApiServlet {

	private final Logger LOG = LoggerFactory.getLogger(DoxTagApiServlet.class);
	public static final String MULTIPART_FORM_FIELD_JSON = "json";

	// A single servlet instance serves all requests, so the response is held per request thread.
	private final ThreadLocal<ApiResponse> currentResponse = new ThreadLocal<>();

	@Reference
	private DoxTagService tagService;
	@Reference
	private TagsService getTagService;

	@Override
	protected void handleRequest(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ApplicationException {
		// Drops any value left on this pooled thread by an earlier request, so the slot only holds
		// a result set during this call.
		currentResponse.remove();
		try
		{
			// Any method other than GET or POST reaches the default branch and fails.
			switch(req.getMethod())
			{
				case "GET":
					final Map<String,String> tagList = getTagService.fetchAllTags( req.getResourceResolver().adaptTo(TagManager.class));
					ApiGetTagsResponse apiResponse = new ApiGetTagsResponse();
					// GET always reports status 200 once fetchAllTags returns, and the tag map is
					// placed in the response as returned.
					apiResponse.setStatus(StatusUtils.getStatus200());
					apiResponse.setTagsList(tagList);
					this.setApiResponse(apiResponse);
					break;
				case "POST":
					final ApiTagRequest tagRequest = parsePostTagRequest(req);
					// For POST the service builds the whole ApiResponse, including its status,
					// which the base class then uses as the HTTP status.
					this.setApiResponse(tagService.createOrUpdateTags(req.getResourceResolver(), tagRequest));
					break;
				default: throw new DoxApiException("Method not supported");
			}
		}
		catch (Exception e )
		{
			// The base class sees ApplicationException rather than the original exception type;
			// the original is kept as the cause for logging.
			throw new ApplicationException("Failed to handle request", e);
		}

	}

	@Override
	protected void validate(SlingHttpServletRequest req) {

	}

	@Override
	protected ApiResponse getApiResponse() {
		// Returns null on a thread where handleRequest has not stored a result.
		return currentResponse.get();
	}

	private ApiTagRequest parsePostTagRequest(final SlingHttpServletRequest req) throws DoxApiException {
		try {
			// Expects a multipart request carrying a part named "json"; a missing part fails here
			// and is reported as a parse error. Without a character encoding, UTF-8 is used.
			final Part jsonPart = req.getPart(DoxTagApiServlet.MULTIPART_FORM_FIELD_JSON);

			final GsonBuilder builder = new GsonBuilder();
			final Gson gson = builder.create();

			final String encoding = req.getCharacterEncoding();
			final Reader reader = encoding != null
					? new InputStreamReader(jsonPart.getInputStream(), encoding)
					: new InputStreamReader(jsonPart.getInputStream(), StandardCharsets.UTF_8);

			// Gson maps the JSON fields onto ApiTagRequest by field name; any I/O or syntax error
			// is caught below and turned into a DoxApiException with a fixed message.
			return gson.fromJson(reader, ApiTagRequest.class);
		} catch (final Exception e) {
			LOG.error("Unable to parse tag JSON", e);
			throw new DoxApiException("Unable to parse tag JSON");
		}
	}

	private void setApiResponse(ApiResponse apiResponse) {
		this.currentResponse.set(apiResponse);
	}
}
