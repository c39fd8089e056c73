/*
 * Serves an admin-only debug lookup of btree values over HTTP GET, taking a repository path plus
 * either a btree path or a query from the request parameters. The get method checks that the
 * caller is an admin first, then validates parameters, and only then hands the session and values
 * to BtreeDebugService. Results and errors are both wrapped in GuidesResponse objects, and
 * repository or I/O failures become a technical error carrying the exception message.
 */
package com.adobe.guides.servlet;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.guides.api.GuidesServletBase;
import com.adobe.guides.api.annotations.Get;
import com.adobe.guides.api.dto.GuidesResponse;
import com.adobe.guides.service.BtreeDebugService;

import java.io.IOException;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug servlet to get btree values for all combinations, available to admin users only.
 */
@Component(service = Servlet.class, property = {
		"service.description = Guides Btree Debug Servlet", 
		"sling.servlet.paths=/bin/guides/v1/debugbtree",
		"sling.servlet.paths.strict=true", "sling.servlet.methods=GET" })
public class BtreeDebugServlet extends GuidesServletBase {

	private static final Logger logger = LoggerFactory.getLogger(BtreeDebugServlet.class);

	// Injected by the OSGi runtime; get calls it only after the admin and parameter checks pass.
	@Reference
	private BtreeDebugService btreeDebugService;

	/**
	 * Returns the btree values for the given path and either a btree path or a query.
	 */
	@Get
	public GuidesResponse get(Map<String, String[]> parameterMap,
			ResourceResolver resourceResolver) {
		try {
			Session session = resourceResolver.adaptTo(Session.class);
			boolean isAdmin = isRequestUserAdmin(resourceResolver);
			// The admin check runs before any parameter is read, so a non-admin caller gets
			// UNAUTHORIZED even when the parameters are missing.
			if (!isAdmin) {
				return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.UNAUTHORIZED,
						"User is not authorized to access this resource"), 400);
			}
			// Only the first value of a repeated parameter is used, and a blank path is treated
			// the same as an absent one.
			if(parameterMap.containsKey("path") && StringUtils.isNotBlank(parameterMap.get("path")[0])) {
				String query = "";
				if(parameterMap.containsKey("query")) {
					query = parameterMap.get("query")[0];
				}
				String bTreePath = parameterMap.containsKey("btreepath")?parameterMap.get("btreepath")[0]:"";
				// Either value is enough: query=abc with no btreepath passes, and so does
				// btreepath=/x with no query; only both empty is rejected. The query is tested
				// with isEmpty and not isBlank, so a whitespace-only query counts as given.
				if(query.isEmpty() && StringUtils.isBlank(bTreePath))
					 return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER,
							"Missing btreepath parameter"), 400);
				// Both values are forwarded even when one is empty, so the service decides which
				// of them to use.
				return GuidesResponse.success(btreeDebugService.getBtreeValuesForAllCombinations(session, parameterMap.get("path")[0], bTreePath,query));
			} else {
				return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.MISSING_PARAMETER,
						"Missing path parameter"), 400);
			}
			
		} catch (RepositoryException | IOException e) {
			logger.error("Error while reading btree property", e);
			return GuidesResponse.error(new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					e.getMessage()), 500);
		} 
	}

	// Resolves the request user through the resolver's UserManager and delegates the admin
	// decision to ACLUtils.
	boolean isRequestUserAdmin(ResourceResolver resourceResolver) throws RepositoryException {
		UserManager userManager = resourceResolver.adaptTo(UserManager.class);
		return ACLUtils.isAdmin(userManager.getAuthorizable(resourceResolver.getUserID()), userManager);
	}
}
