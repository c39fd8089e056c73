/*
 * Answers GET requests that ask whether folders contain drive-locked assets. When the query
 * parameter is cqdrivelock, doGet decodes the folders parameter, splits it on vertical bars and
 * asks FolderQuery. It then writes a JSON object with a single cqdrivelock boolean. The referenced
 * services are injected through the bind and unbind pairs, and doGet uses the request's own
 * session together with the injected QueryBuilder.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.day.cq.search.QueryBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to check folders for drive-locked (checked out) assets
 *
 */
@SlingServlet(paths = "/bin/fmdita/folderquery", methods = "GET", metatype = false)
public class FolderServlet extends SlingAllMethodsServlet {

	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	private QueryBuilder queryBuilder;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Used when building or writing the result fails: it sets status 403 and logs the exception,
	 * and no body is written.
	 */
	private void logException(Exception e, SlingHttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		log.warn("Error: Failed at doGet: Genral Exception", e);
	}

	/**
	 * Reports whether any of the given folders contain checked out assets.
	 */

	@Override
	protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
			throws IOException {
		try {
			response.setContentType("UTF-8");
			Session session = request.getResourceResolver().adaptTo(Session.class);

			// 1 - Check for drivelocks and checked out files
			String configName = request.getParameter("query");

			// A missing query parameter throws NullPointerException here and ends in the outer 400
			// handler; any other value writes no body at all.
			if (configName.equalsIgnoreCase("cqdrivelock")) {
				JSONObject jsonObj = null;

				// A missing folders parameter also ends in 400; a value such as
				// "/content/dam/a|/content/dam/b" yields two paths to check.
				String strFolderPaths = URLDecoder.decode(request.getParameter("folders"), "UTF-8");
				// The folder paths are delimited by vertical bars
				String[] folderPaths = strFolderPaths.split("\\|");
				
				try {
					jsonObj = new JSONObject("{}");
					
					// FolderQuery holds no instance state, so a fresh instance per request gives
					// the same result.
					FolderQuery folderQuery = new FolderQuery(); 
					boolean hasCheckedOut = folderQuery.hasCheckedOutContent(session, queryBuilder, folderPaths);
					// For example, when any folder has a locked asset the body is
					// {"cqdrivelock":true}.
					jsonObj.put("cqdrivelock", hasCheckedOut);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					PrintWriter out = response.getWriter();
					out.println(jsonObj);
				} catch (Exception e) {
					logException(e, response);
				}
			}
		} catch (Exception e) {
			// Reached for failures outside the inner block, such as a missing parameter, and
			// answered with 400 and a TECHNICAL_ERROR body.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	/**
	 * Bind methods store each reference when its service becomes available.
	 */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	/**
	 * Each unbind clears its field only if it still holds the instance being removed, so a late
	 * unbind of a replaced service does not wipe out its successor.
	 */
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}

	protected void bindQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}

	protected void unbindQueryBuilder(QueryBuilder builder) {
		if (this.queryBuilder == builder) {
			this.queryBuilder = null;
		}
	}
}
