package com.adobe.fmdita.versioncontrol;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.XmlEditorConfigService;

import java.io.IOException;
import java.net.URLDecoder;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is used for version control(lock/unlock) of a xml file.
 *
 * <p>
 * To handle POST and GET requests
 *
 * @servlet.paths {/bin/fmdita/versioncontrol}
 * @servlet.httpmethods POST , GET
 * @servlet.parameters operation - lockfile/unlockfile/lockstatus/setVersionLabel
 *                     filePath - path of file to be locked/unlocked
 * @servlet.parameters filePath - (operation setVersionLabel) : path of file for which version label needs to be set
 * @servlet.parameters versionNumber - version number to be tied with the label
 * @servlet.parameters label - name of label
 * </p>
 */
@SlingServlet(paths = "/bin/fmdita/versioncontrol", methods = "POST,GET", metatype = false)
public class VersionControl extends SlingAllMethodsServlet {

	private static final long serialVersionUID = -3067683529422376009L;
	final public static String FILE_PATH = "filePath";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	XmlEditorConfigService xmleditorutil;

	private static final String EDIT_CHECKOUT = "xmleditor.autocheckout";
	private static final String OPEN_IN_FRAME_SHOW = "xmleditor.openinframebuttonshow";
	private static final String AEM_ADMIN_UNAME = "aem.adminuname";
	private static final String CHECKIN_OPTION = "xmleditor.checkin";

	/**
	 * This method performs the GET request and returns the response. It has the
	 * operations editcheckoutconfig, showopeninframe and ischeckinenabled to fetch
	 * if checkout is enabled, if the open in new window option is shown and if
	 * checkin is enabled.
	 *
	 * @param request
	 *          to get the operation parameter
	 * @param response
	 *          to return the requested configuration.
	 *
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		// A missing "operation" parameter throws a NullPointerException that the outer catch turns
		// into a 404. An unknown operation writes nothing and leaves the default status.
		try {

			Session session = request.getResourceResolver().adaptTo(Session.class);

			String operation = request.getParameter("operation");

			if (operation.equalsIgnoreCase("editcheckoutconfig")) {
				// Returns the editcheckoutconfig
				Boolean enableConfig = PropertiesUtil.toBoolean(xmleditorutil.getConfig(EDIT_CHECKOUT), false);

				// This body is a bare true or false rather than a JSON object, unlike the other
				// two operations. An absent or unparsable setting reads as false.
				try {
					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(enableConfig);
				} catch (Exception e) {
					response.setStatus(403);
					logger.warn("Error : ", e);
				}
			} else if (operation.equalsIgnoreCase("showopeninframe")) {
				// Returns if Open in new window button needs to be displayed
				JSONObject jsonObj = null;
				// An absent or unparsable setting reads as false, giving
				// {"ShowOpeninFrameButton":"no"}.
				Boolean show = PropertiesUtil.toBoolean(xmleditorutil.getConfig(OPEN_IN_FRAME_SHOW), false);
				try {
					jsonObj = new JSONObject("{}");
					jsonObj.put("ShowOpeninFrameButton", (show ? "yes" : "no"));
					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				} catch (Exception e) {
					response.setStatus(403);
					logger.warn("Error : ", e);
				}
			} else if (operation.equalsIgnoreCase("ischeckinenabled")) {
				// Returns if Checkin option is enabled
				JSONObject jsonObj = null;
				Boolean checkin = PropertiesUtil.toBoolean(xmleditorutil.getConfig(CHECKIN_OPTION), false);
				try {
					jsonObj = new JSONObject("{}");
					jsonObj.put("CheckinOption", (checkin ? "yes" : "no"));
					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				} catch (Exception e) {
					response.setStatus(403);
					logger.warn("Error: ", e);
				}
			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			logger.warn("Error: {}", error, e);
			// This catch also covers the missing-operation case, so the caller gets 404 rather
			// than 400.
			ResponseUtils.updateStatusOfResponse(response, 404, error.toString(), "application/json;charset=utf-8");

		}
	}

	/**
	 * This method performs the POST request and returns the response. It has a
	 * operation
	 * 1. lockfile - in order to lock the file if it is not locked by another
	 * user.
	 * 2. unlockfile::-In order to unlock the file if current user is lock
	 * owner or admin user. Checks for multiple files on server for
	 * locking/unlocking.
	 * 3. lockstatus - To fetch the status of the file if it is locked or
	 * unlocked. It also returns the login name of current user and lock
	 * owner to identify the users own locks.
	 * 4. setVersionlabel - To add label to the version for tracking
	 * purpose
	 *
	 *
	 * @param request
	 *          to get the operation parameter.
	 * @param response
	 *          based on the operation performed.
	 *
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);

			// As in doGet, a null operation ends in the outer catch with a 404.
			String operation = request.getParameter("operation");
			// Lock file
			if (operation.equalsIgnoreCase("lockfile")) {

				// The value is URL-decoded again after the container's own decoding, then split on
				// '|'. For example, "/a.xml|/b.xml" gives two paths. A '+' in a path becomes a
				// space, and a missing filePath throws and ends in a 404.
				String strFiles = URLDecoder.decode(request.getParameter("filePath"), "UTF-8");

				String[] files = strFiles.split("\\|");
				try {
					VersionControlManager vm = new VersionControlManager();
					// Passing true makes lockFile write the lock property. Passing false would
					// only report whether each file could be locked.
					JSONObject jsonObj = vm.lockFile(session, files, true);
					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				} catch (Exception e) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
					logger.warn("Error: {}", error, e);
					ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");

				}

				// UnLock file
			} else if (operation.equalsIgnoreCase("unlockfile")) {

				String listOfFiles = URLDecoder.decode(request.getParameter("filePath"), "UTF-8");
				JSONObject jsonObj = null;

				// The service-user resolver stays open until the response is written and is closed
				// by try-with-resources. unlockFile takes its UserManager from it for the admin
				// check.
				try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {
					ResourceResolver fmditaResolver = loggedInResolver.getResolver();
					VersionControlManager vm = new VersionControlManager();

					String[] files = listOfFiles.split("\\|");

					jsonObj = vm.unlockFile(session, files, fmditaResolver);

					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				} catch (Exception e) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
					logger.warn("Error: {}", error, e);
					ResponseUtils.updateStatusOfResponse(response, 400, error.toString(), "application/json;charset=utf-8");

				}
				// Get Status of File
			} else if (operation.equalsIgnoreCase("lockstatus")) {

				// This operation reads the "files" parameter, not "filePath".
				String strFiles = URLDecoder.decode(request.getParameter("files"), "UTF-8");
				String[] files = strFiles.split("\\|");

				// The service resolver decides whether each path exists as a resource and is not a
				// collection.
				try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {

					ResourceResolver fmditaResolver = loggedInResolver.getResolver();
					VersionControlManager vm = new VersionControlManager();

					JSONObject jsonObj = vm.getLockStatus(session, files, fmditaResolver);
					response.setStatus(200);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);

				} catch (Exception e) {
					// Failures here return 403 with the raw exception message as plain text, not
					// the JSON error body the other operations send.
					response.setStatus(403);
					response.getWriter().write(e.getMessage());
					logger.warn("Error: ", e);
				}

				// Set Version label
			} else if (operation.equalsIgnoreCase("setVersionLabel")) {

				String filePath = URLDecoder.decode(request.getParameter("filePath"), "UTF-8");
				// A missing versionNumber makes setVersionlabel label the leaf versions, meaning
				// those with no successors.
				String versionNumber = request.getParameter("versionNumber");
				String label = request.getParameter("label");

				// This operation writes no body. A RepositoryException is logged only at debug
				// level and the status stays the default.
				try {
					VersionControlManager vm = new VersionControlManager();
					vm.setVersionlabel(session, filePath, versionNumber, label);
				} catch (RepositoryException e) {
					logger.debug(e.getMessage(), e);
				}

			}
		} catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			logger.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, 404, error.toString(), "application/json;charset=utf-8");

		}
	}

	/**
	 * The path must grant all three of create, modify and delete. The first missing one returns
	 * false.
	 */
	private boolean hasWritePermission(String path, AccessControlManager acm) throws RepositoryException {
		String[] permissionsRequired = {"create", "modify", "delete"};

		for (String permission : permissionsRequired) {
			if (!ACLUtils.getPermission(path, permission, acm)) {
				return false;
			}
		}
		return true;
	}

	public static String getLockOwner(String path, Session session) throws RepositoryException {
		return NodeUtils.getLockOwner(path, session);

	}

	/**
	 * Each unbind clears the field only when the same instance is passed in, so a late unbind of a
	 * replaced service leaves the newer binding in place.
	 */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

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

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil util) {
		if (this.cfgMgr == util) {
			this.cfgMgr = null;
		}
	}

	protected void bindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		this.xmleditorutil = xmleditorutil;
	}

	protected void unbindXmleditorutil(XmlEditorConfigService service) {
		if (this.xmleditorutil == service) {
			this.xmleditorutil = null;
		}
	}
}
