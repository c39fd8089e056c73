/*
 * Answers a GET request with profile data for a named user, as a JSON object of strings. The
 * `username` parameter is URL-decoded. An empty name is rejected with 400, and the user is then
 * looked up through the `UserManager` adapted from the request's resolver. For a known user, the
 * response collects an optional profile-picture path, the display name, and each of five named
 * profile properties that the profile actually has. A `RepositoryException` is sent through
 * `ResponseUtils`' generic error response. Any other exception becomes a 400 with a
 * `TECHNICAL_ERROR` body.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.granite.security.user.UserPropertiesManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/dxml/xmleditor/userinfo", methods = "GET", metatype=false)
public class XmlEditorUserInfoServlet extends SlingAllMethodsServlet {

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ResourceResolverFactory resolverFactory;

	/**
	 * This is a path relative to the user's node, appended to `user.getPath()` when the image node
	 * exists.
	 */
	private static final String userImagePath = "profile/photos/primary/image";

	@Override
	protected void doGet(@Nonnull SlingHttpServletRequest request,
			@Nonnull SlingHttpServletResponse response) throws ServletException,
			IOException {
		try {
			String username = request.getParameter("username");
			// A missing parameter becomes "" so that the empty check below covers it. A value such
			// as "a%20b" decodes to "a b".
			username = username != null ? URLDecoder.decode(username,
					"UTF-8") : "";
			if (StringUtils.isEmpty(username)) {
				log.info("Error: while getting user data , empty username!");
				ResponseUtils.sendErrorResponse(response, "Empty username!", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			Map<String, String> responseData = new HashMap<>();

			try {
				ResourceResolver resourceResolver = request.getResourceResolver();
				Session session = resourceResolver.adaptTo(Session.class);
				UserManager userManager = resourceResolver.adaptTo(UserManager.class);
				// A null result means no authorizable with that ID is visible through this user
				// manager, which is answered as 400.
				Authorizable user = userManager.getAuthorizable(username);
				if (user == null) {
					log.warn("Error: Invalid USERNAME : {}", username);
					ResponseUtils.sendErrorResponse(response, "Invalid username!", HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				String userPath = user.getPath();
				// The picture key is added only when the image node exists under the user's node;
				// otherwise the key is left out of the response.
				if (session.getNode(userPath).hasNode(userImagePath)) {
					responseData.put("profilePicturePath", userPath
							+ "/" + userImagePath);
				}

				UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
				// The display name is always put into the map, even when it is null.
				responseData.put("displayName", upm.getUserProperties(user, "profile").getDisplayName());

				// Only these five properties are exposed. Each one is copied only if it appears in
				// the profile's property names, so an absent property is omitted rather than sent
				// as null.
				ArrayList<String> properties = new ArrayList<>(Arrays.asList("email", "givenName", "familyName", "title", "jobTitle"));
				List<String> userProperties = Arrays.asList(upm.getUserProperties(user, "profile").getPropertyNames());
				for (String property : properties) {
					if (userProperties.contains(property)) {
						responseData.put(property, upm.getUserProperties(user, "profile").getProperty(property));
					}
				}
				// The map is a `HashMap`, so the order of keys in the JSON is not fixed.
				ResponseUtils.sendSuccessResponse(response, PublishUtils.gson.toJson(responseData));
			} catch (RepositoryException e) {
				log.warn("Error: Exception while fetching user data", e);
				ResponseUtils.sendErrorResponse(response, "Exception while fetching user data");
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory){
		this.resolverFactory = resolverFactory;
	}

	/**
	 * The reference is cleared only if the factory being unbound is the one currently held.
	 */
	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if(this.resolverFactory == factory){
			this.resolverFactory = null;
		}
	}
}
