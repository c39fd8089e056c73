/*
 * Serves conditional-attribute profile requests at a fixed Sling path, with GET reading profiles
 * and POST updating them, the action picked by the "operation" parameter. On activation it logs in
 * as the fmdita service user and passes the bundle's sling.home and that session to
 * ProfileService.init, so ProfileService is set up before requests reach it. Reads come from
 * ProfileService, the static FolderProfileService.getMergedProfiles or the injected
 * FolderProfileService. Any exception in a handler is logged and answered with status 432 and a
 * JSON technical error.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.folderprofiles.dto.ProfileConditionsResponseDto;
import com.adobe.fmdita.keyspaceutils.KeySpaceUtils;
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
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/bin/fmdita/conditionalprofiles", methods = "GET,POST", metatype = false)
public class ProfileServlet extends SlingAllMethodsServlet {
	private static final long serialVersionUID = 2258136272189503850L;
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private static final Gson GSON = new Gson();

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	SlingRepository repository;

	@Reference
	private FolderProfileService folderProfileService;

	@Activate
	public void activate(ComponentContext ctx) {
		// The service-user state is closed as soon as init returns; an init failure is only
		// logged, so activation still completes.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
			Session s = loggedInState.getSession();
			String sling_home = ctx.getBundleContext().getProperty("sling.home");
			ProfileService.init(sling_home, s, repository);
		} catch (Exception e) {
			log.info("Error: ", e);
		}
	}

	@Override
	protected void doGet(SlingHttpServletRequest req,
			SlingHttpServletResponse response) throws IOException {
		try (ClosableState loggedInState = new ClosableState(
				"fmdita-serviceuser", repository, null)) {
			String operation = req.getParameter("operation");
			Session session = loggedInState.getSession();
			// A missing operation parameter makes this switch throw NullPointerException, which
			// the catch turns into a 432; an unknown operation matches no case and writes no body.
			switch (operation) {
			case "getallprofiles":
				String json = ProfileService.getProfilesAsString(session);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().write(json);
				break;
			case "getmergedprofile":
				String path = req.getParameter("path");
				String userDocPath = req.getParameter("docpath");
				String docPath = XUtils.encodeValueForXPath(userDocPath);
				// When encoding the docpath yields null, the root map found for path becomes the
				// document path.
				if (docPath == null) {
					docPath = KeySpaceUtils.getRootmap(path, session);
				}
				String mergedJson = GSON.toJson(FolderProfileService
						.getMergedProfiles(path, docPath, session));
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().write(mergedJson);
				break;
			case "getprofileforditamap":
				path = req.getParameter("path");
				// limit and offset are parsed only when paginate is "true" (other text parses to
				// false), else limit stays -1 and offset 0. Example:
				// paginate=true&limit=20&offset=40 passes 20 and 40, while limit=20 alone passes
				// -1 and 0. A non-numeric limit or offset throws and ends in a 432.
				boolean shouldPaginate = false;
				String shouldPaginateStr = req.getParameter("paginate");
				if(shouldPaginateStr != null) {
					shouldPaginate = Boolean.parseBoolean(shouldPaginateStr);
				}
				long limit = -1;
				String limitStr = req.getParameter("limit");
				if(limitStr != null && shouldPaginate) {
					limit = Long.parseLong(limitStr);
				}
				long offset = 0;
				String offsetStr = req.getParameter("offset");
				if(offsetStr != null && shouldPaginate) {
					offset = Long.parseLong(offsetStr);
				}
				ProfileConditionsResponseDto responseDto = this.folderProfileService.getMergedProfileForDitamap(path, limit, offset, session);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				// Paginated callers get the whole DTO, others only its conditions list.
				if(shouldPaginate) {
					response.getWriter().println(GSON.toJson(responseDto));
				}else {
					response.getWriter().println(GSON.toJson(responseDto.getConditionsList()));
				}
				break;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in getting profile");
			this.log.warn("Error: Unable to execute perform get operation in get {}", error, e);
			// 432 is not a standard HTTP status; the body is the error's toString text.
			ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
		}
	}

	@Override
	protected void doPost(SlingHttpServletRequest req,
			SlingHttpServletResponse response) throws IOException {
		try (ClosableState loggedInState = new ClosableState(
				"fmdita-serviceuser", repository, null)) {
			String operation = req.getParameter("operation");
			// The update runs with the requesting user's session from the resource resolver, not
			// the service-user session opened above.
			Session session = req.getResourceResolver().adaptTo(Session.class);

			switch (operation) {
			// mode and data go unchanged to ProfileService.updateProfile, and its returned string
			// is written as the JSON body.
			case "updateprofile":
				String mode = req.getParameter("mode");
				String data = req.getParameter("data");
				String json = ProfileService.updateProfile(mode, data,
						session);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().write(json);
				break;
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, "Error in setting profile");
			this.log.warn("Error: Unable to execute perform post operation in get {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 432, error.toString(), "application/json;charset=utf-8");
		}
	}

	/**
	 * OSGi bind and unbind methods: each unbind clears its field only if the departing service is
	 * the one held, so unbinding an older service cannot null a newer one.
	 */
	protected void bindCfgMgr(final ConfigManagerUtil cfgMgr)
	{
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(final ConfigManagerUtil cfgMgr)
	{
		if(this.cfgMgr == cfgMgr)
		{
			this.cfgMgr = null;
		}
	}

	protected void bindRepository(final SlingRepository repo)
	{
		this.repository = repo;
	}

	protected void unbindRepository(final SlingRepository repo)
	{
		if(this.repository == repo)
		{
			this.repository = null;
		}
	}
	
	protected void bindFolderProfileService(final FolderProfileService folderProfileService) {
		this.folderProfileService = folderProfileService;
	}
	
	protected void unbindFolderProfileService(final FolderProfileService folderProfileService) {
		if(this.folderProfileService == folderProfileService) {
			this.folderProfileService = null;
		}
	}
}
