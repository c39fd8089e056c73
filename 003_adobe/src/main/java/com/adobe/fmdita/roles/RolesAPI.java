/*
 * Answers GET requests at /bin/rolesapi with access and role information about repository paths,
 * choosing a branch from the "operation" parameter. doGet opens a service-user resolver for user
 * and group lookups, but checks privileges and permissions through the caller's own session. Role
 * maps come from getEffectiveRoles, which checks three groups, lets administrators publish and
 * author, and keeps the last result per thread. Any exception becomes a JSON error body with
 * status 404.
 */
package com.adobe.fmdita.roles;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = "POST,GET", paths = "/bin/rolesapi", metatype=false)

public class RolesAPI extends SlingAllMethodsServlet{

	
	protected final static Logger LOG = LoggerFactory.getLogger(RolesAPI.class);

	public static final String ASSETS = "assets";
	
	/**
	 * Per-thread cache of the last role map built; getEffectiveRoles reuses it only when both the
	 * asset path and the user ID match.
	 */
	private static ThreadLocal<RolesPOJO> threadLocal = new ThreadLocal<RolesPOJO>();
	private static final Gson GSON = new Gson();
	private static final long serialVersionUID = 8610962882922996737L;

	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws IOException
	{
		// Closed by try-with-resources when the request ends; only the user-manager lookups below
		// use this service resolver.
		try (ClosableResolver logedinresolver = new ClosableResolver(
				resolverFactory,"fmdita-serviceuser");){

			String op = request.getParameter("operation");

			ResourceResolver resolver = logedinresolver.getResolver();

			if ("hasPrivileges".equalsIgnoreCase(op))
			{
				// The request's own session is used so the check reflects the caller's access, not
				// the service user's.
				Session session = request.getResourceResolver().adaptTo(
						Session.class);
				AccessControlManager acManager = session
						.getAccessControlManager();

				String employee = request.getParameter("path");
				String privilegeNames = request.getParameter("privileges");
				// Semicolon-separated privilege names, e.g. "jcr:read;jcr:write" gives two
				// Privilege objects, and JCR hasPrivileges returns true only if the session holds
				// all of them.
				String[] splittedString = privilegeNames.split(";");
				Privilege[] privileges = new Privilege[splittedString.length];
				for (int i = 0; i < splittedString.length; i++)
				{
					privileges[i] = acManager
							.privilegeFromName(splittedString[i]);
				}

				boolean hasPrivileges = acManager.hasPrivileges(
						URLDecoder.decode(employee), privileges);
				response.setContentType("text/plain; charset=UTF-8");
				response.getWriter().print(hasPrivileges);
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else if ("isAdministrator".equalsIgnoreCase(op))
			{
				UserManager userman = resolver.adaptTo(UserManager.class);

				boolean isAdmin = ACLUtils.isAdmin(
						userman.getAuthorizable(request.getRemoteUser()),
						userman);

				// The boolean is written as a bare JSON literal, true or false.
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().println(GSON.toJson(isAdmin));
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else if ("CRUDPermissions".equalsIgnoreCase(op))
			{
				Session session = request.getResourceResolver().adaptTo(
						Session.class);
				String assets = request.getParameter("paths");

				String[] assetList;
				// A blank or missing parameter gives an empty list, so the response is "{}".
				if (StringUtils.isBlank(assets))
				{
					assetList = new String[0];
				}
				else
				{
					// Paths are pipe-separated, e.g. "/a|/b" gives two keys, each mapping to its
					// permissions and roles.
					assetList = assets.split("\\|");
				}

				Map<String, Object> combinedResult = new HashMap<String, Object>();
				for (String asset : assetList)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("permissions", ACLUtils.getCRUDPermissions(asset,
							session.getAccessControlManager()));

					map.put("roles",
							RolesAPI.getEffectiveRoles(asset,
									session.getUserID(), resolver));
					combinedResult.put(asset, map);
				}

				response.setContentType("application/json;charset=utf-8");
				response.getWriter().print(GSON.toJson(combinedResult));
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else
			{
				// Default branch: "assets" is semicolon-separated, and an empty segment such as
				// the middle of "a;;b" yields null from getEffectiveRoles and is left out.
				String assets = request.getParameter(ASSETS);
				String[] assetList = assets.split(";");

				Map<String, Object> combinedResult = new HashMap<String, Object>();
				for (String asset : assetList)
				{
					Map<String, Boolean> map = getEffectiveRoles(asset,
							request.getRemoteUser(), resolver);
					if (map != null)
					{
						combinedResult.put(asset, map);
					}
				}

				response.setContentType("application/json;charset=utf-8");
				response.getWriter().println(GSON.toJson(combinedResult));
				response.setStatus(HttpServletResponse.SC_OK);
			}
		}
		catch (Exception e)
		{
			// Any failure above, including a missing parameter, is reported with the exception
			// message and status 404.
			DxmlApiError err = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
					e.getMessage());
			LOG.warn("Error: {}", err, e);

			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND,
					err.toString(), "application/json;charset=utf-8");
		}

	}
	
	/**
	 * Scans each child of the keyspace node, splits its space-separated "assets" property, and
	 * adds the node's projectPath once for every entry that PathUtils.isDescendant accepts, so one
	 * project can appear more than once. On an exception the list gathered so far is returned.
	 */
	public static List<String> getProjectsForAsset(String asset,
			Session session)
	{
		List<String> result = new ArrayList<String>();
		try
		{
			Node projectAssetMapNode = session.getNode("/var/dxml/keyspace");
			NodeIterator iterator = projectAssetMapNode.getNodes();
			while (iterator.hasNext())
			{
				Node projectNode = iterator.nextNode();
				if (projectNode.hasProperty(ASSETS))
				{
					String[] mapping = projectNode.getProperty(ASSETS)
							.getString().split(" ");
					for (String entry : mapping)
					{
						if (PathUtils.isDescendant(asset, entry))
						{
							Property projectPath = projectNode
									.getProperty("projectPath");
							result.add(projectPath.getString());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.debug(e.getMessage(), e);
		}
		return result;
	}

	public static Map<String, Boolean> getEffectiveRoles(String asset,
			String authorizableID, ResourceResolver resourceResolver)
	{

		// Null or empty asset returns null, not a map; the default branch of doGet relies on this
		// to skip the entry.
		if (asset == null || asset.length() == 0)
		{
			return null;
		}

		// Cache hit returns the same map object that was stored earlier.
		if (threadLocal.get() != null)
		{
			RolesPOJO pojo = threadLocal.get();
			if (pojo.assetPath.equals(asset)
					&& pojo.user.equals(authorizableID))
			{
				return pojo.map;
			}
		}

		UserManager userManager = null;
		
		// Every role starts false, so if a lookup throws partway the roles already checked keep
		// their values and the rest stay false.
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		String[] roles = new String[] { "publishers", "authors", "reviewers" };
		for (String role : roles)
		{
			result.put(role, false);
		}
		try
		{
			userManager = resourceResolver.adaptTo(UserManager.class);
			
			Authorizable user = userManager.getAuthorizable(authorizableID);
			for (String role : roles)
			{
				Authorizable authorizable = userManager.getAuthorizable(role);
				// Each role name is looked up as a group and must be one; membership is tested for
				// the requested user.
				result.put(role, ((Group) authorizable).isMember(user));
			}
			
			// Administrators get publishers and authors set true; reviewers still reflects real
			// membership.
			boolean isAdmin = ACLUtils.isAdmin(user,userManager);
			if (isAdmin)
			{
				result.put("publishers", true);
				result.put("authors", true);
			}

			// Only a fully computed map is cached; the exception path returns its map without
			// storing it.
			RolesPOJO pojo = new RolesPOJO();
			pojo.assetPath = asset;
			pojo.user = authorizableID;
			pojo.map = result;

			threadLocal.set(pojo);
			return result;
		}

		catch (Exception e)
		{
			LOG.debug(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * OSGi bind method for the referenced resolver factory.
	 */
	@SuppressWarnings("squid:S00103")
	protected void bindResolverFactory(ResourceResolverFactory factory)
	{
		this.resolverFactory = factory;
	}

	@SuppressWarnings("squid:S00103")
	protected void unbindResolverFactory(ResourceResolverFactory factory)
	{
		// Clears the field only when the factory being unbound is the one held, so a newer binding
		// is not lost.
		if (this.resolverFactory == factory)
		{
			this.resolverFactory = null;
		}
	}

	/**
	 * One cache entry: the asset path, user ID and role map it was computed for.
	 */
	static class RolesPOJO{
	
		String assetPath;
		String user;
		Map<String, Boolean> map	;
		
		RolesPOJO(){
			map = new HashMap<>();
		}
	}
}
