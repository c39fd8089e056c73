/*
 * Serves /bin/fmdita/states for GET and POST, sending the "operation" parameter to ProfileService.
 * On activation it builds the profile cache with the service user. Each request opens a
 * service-user resolver for reads, while updateprofile and setdocstates write through the caller's
 * own session. Any exception, including a missing operation parameter (switching on a null String
 * throws), gives status 432 with a JSON error body. An operation that matches no case writes
 * nothing.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.google.gson.Gson;

import java.io.IOException;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/states", methods = "GET,POST", metatype = false)
public class ProfileServlet extends SlingAllMethodsServlet {

	private static final long serialVersionUID = 2258136272189503850L;
	private static final Gson GSON = new Gson();
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Not used by the request handlers shown here.
	 */
	@Reference ConfigManagerUtil cfgMgr;
	@Reference
	ResourceResolverFactory resolverFactory;
	@Reference
	SlingRepository repository;

	/**
	 * Failure is only logged, so the service can stay uninitialized until a cache check triggers a
	 * rebuild.
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			String sling_home = ctx.getBundleContext().getProperty("sling.home");
			Session session = resolver.adaptTo(Session.class);
			ProfileService.init(sling_home, session, repository);
		} catch (Exception e) {
			log.info("Error: ", e);
		}
	}

	@Override
	protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver adminResolver = loggedInResolver.getResolver();
			String operation = req.getParameter("operation");
			Session adminSession = adminResolver.adaptTo(javax.jcr.Session.class);
			switch (operation) {
				case "getallprofiles":
					String json = ProfileService.getProfilesAsString(adminSession);
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json);
					break;
				case "getdocstateinfo":
					// Paths come comma-separated. Allowed states are worked out for the requesting
					// user's ID, but read with the service resolver.
					String paths[] = MiscUtils.split(req.getParameter("paths"), ",");
					String json2 = ProfileService.getdocstateinfo(paths, req.getResourceResolver().getUserID(),adminResolver).toString();
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json2);
					break;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");
			log.warn("Error: Unable to execute perform get operation in profile servelet states {}", error, e );
			ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
		}
	}

	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse response) throws IOException {
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			String operation = req.getParameter("operation");
			ResourceResolver adminResolver = loggedInResolver.getResolver();
			switch (operation) {
				case "updateprofile":
					String mode = req.getParameter("mode");
					String data = req.getParameter("data");
					// Runs with the caller's session, so the update and the cache timestamp write
					// are subject to the caller's repository permissions.
					String json = ProfileService.updateProfile(mode, data, req.getResourceResolver().adaptTo(Session.class));
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(json);
					break;
				case "setdocstates":
					String paths[] = MiscUtils.split(req.getParameter("paths"), ",");
					String docstate = req.getParameter("docstate");
					// Saves through the caller's session and sends an empty text/plain body.
					ProfileService.setdocstates(paths, docstate, req.getResourceResolver().adaptTo(Session.class));
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/plain;charset=utf-8");
					break;
				// Same result as the GET getdocstateinfo operation.
				case "getbatchdocstateinfo":
					String allpaths[] = MiscUtils.split(req.getParameter("paths"), ",");
					String batchDocStatesInfo = ProfileService.getdocstateinfo(allpaths, req.getResourceResolver().getUserID(), adminResolver).toString();
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().write(batchDocStatesInfo);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in setting profile");
			log.warn("Error: Unable to execute perform post operation in profile servelet states {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
		}
	}

	protected void bindCfgMgr(final ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	/**
	 * Clears only when the same instance is unbound, so a replacement bound earlier is kept.
	 */
	protected void unbindCfgMgr(final ConfigManagerUtil cfgMgr) {
		if (this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}

	protected void bindResolverFactory(final ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(final ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindRepository(final SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(final SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}
}
