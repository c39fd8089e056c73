/*
 * Serves XML editor settings to a client at one path. GET picks a setting with the "name"
 * parameter and writes it as a bare value or a small JSON object. POST picks an action with the
 * "operation" parameter and either edits configs or uploads a file. Single flags and numbers come
 * from the injected config service, with a fallback default when the value is missing. Per-ID and
 * per-file configs go through a new XmlEditorConfigManager for each call, and the request's JCR
 * session is then saved. Depending on where it fails, a request ends with status 403 (via
 * logException) or 400 with an error body.
 */
package com.adobe.fmdita.xmleditor.config;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the servlet at a fixed path for GET and POST only. With metatype set to false, the
 * component exposes no configurable properties of its own.
 */
@SlingServlet(paths = { "/bin/fmdita/config" },
methods = { "GET", "POST" }, metatype = false)
/**
 * XmlEditorConfigServlet that will communicate with the frontend to obtain the
 * configurations needed for a user's XML editor sessions
 *
 */
public class XmlEditorConfigServlet extends SlingAllMethodsServlet {


	public static final String OPERATION = "operation";

	// These injected references are kept current by the bind and unbind methods at the end of the
	// class.
	@Reference
	protected SlingRepository repository;

	// Used only by the ALL_FP branch of doGet, to open a resolver for a service user.
	@Reference
	private ResourceResolverFactory resolverFactory;


	// Every single-value setting read in this class comes from getConfig on this service.
	// PropertiesUtil then turns a missing value into the default given at each call.
	@Reference
	XmlEditorConfigService xmleditorutil;

	private static final Gson gson = new Gson();


	protected final Logger log = LoggerFactory.getLogger(getClass());

	// Clients request this one with the name "openinsametab", not with the key itself. Every other
	// constant here is also the request name it answers to, compared without case.
	private static final String OPEN_IN_SAME_TAB ="xmleditor.openinsametab";


	/**
	 * Variables for the Saving Configurations
	 */
	private static final String AUTOSAVE_EDITOR = "xmleditor.autosave";


	// Read only when autosave is on; otherwise the client is sent 0.
	private static final String AUTOSAVE_EDITOR_TIMER ="xmleditor.autosaveinterval";

	// Read as an integer, with 4 used when the value is missing.
	private static final String MAX_DEPENDENCIES ="xmleditor.asyncmapcreation";

	// Sent to the client under the JSON key "preventdelete".
	private static final String PREVENT_CHECKEDOUT_CONTENT_DELETION= "xmleditor.preventcheckedoutcontentdeletion";


	/**
	 * Variables for the Id Configurations
	 */
	private static final String SPECIFIED_CLASSES ="xmleditor.classes";

	// Sent under "id", next to the class list, when a client requests the name "xmleditor.id".
	private static final String PATTERN_FOR_ID = "xmleditor.pattern";


	/**
	 * Variables for the UUID config
	 */
	private static final String ENABLE_UUIDS = "xmleditor.uuid";

	/**
	 * Variables for the Replace-All config
	 */
	private static final String ENABLE_REPLACE_ALL = "xmleditor.replaceall";


	/**
	 * Variable for xmleditor.savenewversion
	 */
	private static final String SAVE_NEW_VERSION = "xmleditor.savenewversion";


	/**
	 * Variable for xmleditor.checkin
	 */
	private static final String CHECKIN_OPTION = "xmleditor.checkin";

	/**
	 * Variable for xmleditor.openinframe2022above
	 */
	private static final String OPEN_IN_FRAME_2022_OR_ABOVE = "xmleditor.openinframe2022above";

	/**
	 * used for logging any exception that happens when interacting with the XmlEditorConfig managers
	 * @param e
	 * @param response
	 */
	private void logException(Exception e, SlingHttpServletResponse response){
		// Only sets status 403; it writes nothing to the body. If output was written before the
		// failure, that output stays.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		log.warn("Error: ", e);
	}

	/**
	 * writes both the autosave timer and the uuid value to the response
	 * @param response
	 */
	private void getAutoSaveEditorConfig(SlingHttpServletResponse response) {
		// Results in {"time": n, "uuid": b}. For example, with autosave on and an interval of 30,
		// time is 30; with autosave off, time is 0 whatever the interval.
		JSONObject jsonObj = null;
		// Stays false outside a UUID environment. Inside one, a missing setting counts as true.
		Boolean enableUuid = false;
		if(Environment.isUUID()) {
			 enableUuid = PropertiesUtil.toBoolean(xmleditorutil.getConfig(ENABLE_UUIDS), true);
		}
		Boolean autosaveEditor = PropertiesUtil.toBoolean(xmleditorutil.getConfig(AUTOSAVE_EDITOR), false);
		Integer autosaveEditorTimer = 0;
		if(autosaveEditor) {
			autosaveEditorTimer = (Integer) PropertiesUtil.toInteger((xmleditorutil.getConfig(AUTOSAVE_EDITOR_TIMER)), 0);	
		}

		try {
			// Built from the literal "{}" inside the try, so a parse or put failure goes to the
			// 403 path.
			jsonObj = new JSONObject("{}");
			jsonObj.put("time", autosaveEditorTimer);
			jsonObj.put("uuid", enableUuid);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (Exception e) {
			logException(e, response);
		}
	}


	// Passes the ID/operation object to the manager and writes back the JSON it returns. Any
	// failure, from the manager, the save or the write, ends in 403.
	private void passRequestToConfigManager(SlingHttpServletResponse response, Session session, JSONObject input){
		XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
		try {
			JSONObject jsonObj = null;
			jsonObj = xmlEditorConfigManager.handleRequest(session, input);

			// The save comes after handleRequest, so repository changes made by the manager are
			// kept before the reply is sent. If handleRequest throws, this save is skipped.
			session.save();
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (Exception e) {
			logException(e, response);
		}
	}

	// Writes {"replaceall": b}. Unlike the helpers that use logException, a JSON or write failure
	// here sends 400 with a DxmlApiError body.
	private void getReplaceAllConfig(SlingHttpServletResponse response) throws IOException {
		JSONObject jsonObj = null;
		Boolean enableReplaceAll = PropertiesUtil.toBoolean(xmleditorutil.getConfig(ENABLE_REPLACE_ALL), false);

		try {
			jsonObj = new JSONObject("{}");
			jsonObj.put("replaceall", enableReplaceAll);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (JSONException | IOException e) {
			// The error body carries the exception message under a generic code, and the same text
			// goes to the log.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}

	}

	// Writes {"preventdelete": b}, with false when the value is missing.
	private void getPreventDeleteConfig(SlingHttpServletResponse response) {
		JSONObject jsonObj = null;
		Boolean preventDelete = PropertiesUtil.toBoolean(xmleditorutil.getConfig(PREVENT_CHECKEDOUT_CONTENT_DELETION), false);

		try {
			jsonObj = new JSONObject("{}");
			jsonObj.put("preventdelete", preventDelete);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (Exception e) {
			logException(e, response);
		}

	}


	// Returns {"classes": [...], "id": pattern}, so the client gets both the class list and the
	// pattern in one reply.
	private void getSpecifiedClasses(SlingHttpServletResponse response) {

		JSONObject jsonObj = null;
		/* Get the string of classes and the pattern specified*/
		String specifiedClassesStr = PropertiesUtil.toString(xmleditorutil.getConfig(SPECIFIED_CLASSES), "");
		String specifiedPattern = PropertiesUtil.toString(xmleditorutil.getConfig(PATTERN_FOR_ID), "");

		/*set the classes into an array after splitting the comma separated values*/
		String[] specifiedClasses = specifiedClassesStr.trim().split("\\s*,\\s*");

		try {
			jsonObj = new JSONObject("{}");
			jsonObj.put("classes", specifiedClasses);
			jsonObj.put("id", specifiedPattern);
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (Exception e) {
			logException(e, response);
		}



	}

	/** writes the "open in FrameMaker 2022 or above" configuration flag to the response
	 * @param response
	 * @throws IOException
	 */
	private void getOpenInFramemakerConfig(SlingHttpServletResponse response) throws IOException {
		// Writes {"openinfmnew": b}. Failures are handled the same way as in getReplaceAllConfig.
		JSONObject jsonObj = null;
		Boolean openInFm = PropertiesUtil.toBoolean(xmleditorutil.getConfig(OPEN_IN_FRAME_2022_OR_ABOVE), false);

		try {
			jsonObj = new JSONObject("{}");
			jsonObj.put("openinfmnew", openInFm);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().println(jsonObj);
		}
		catch (JSONException | IOException e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	/* GET method */
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
	throws IOException {
		try {
			final ResourceResolver resourceResolver = request.getResourceResolver();
			// The session may be null. Among the branches here, only XML_EDITOR checks for that
			// before saving.
			Session session = resourceResolver.adaptTo(Session.class);

			// If the name is missing, the first comparison throws, and the outer catch turns that
			// into 400 with IO_ERROR. A name that no branch matches leaves the response untouched.
			String configName = request.getParameter("name");


			// These simple branches print a bare true, false or number, not an object. A bare
			// literal is still valid JSON for the declared content type.
			if (configName.equalsIgnoreCase("openinsametab")) {
				Boolean openInSameTab = PropertiesUtil.toBoolean(xmleditorutil.getConfig(OPEN_IN_SAME_TAB), false);
				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(openInSameTab);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}

			else if (configName.equalsIgnoreCase(SAVE_NEW_VERSION)) {
				Boolean saveNewVersion = PropertiesUtil.toBoolean(xmleditorutil.getConfig(SAVE_NEW_VERSION), false);

				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(saveNewVersion);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}

			else if (configName.equalsIgnoreCase(CHECKIN_OPTION)) {
				Boolean checkinOption = PropertiesUtil.toBoolean(xmleditorutil.getConfig(CHECKIN_OPTION), false);

				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(checkinOption);
				}
				catch (Exception e) {
					logException(e, response);
				}
			} else if (configName.equalsIgnoreCase("xmleditor.editinoxygen")) {
				Boolean editInOxygenOption = PropertiesUtil.toBoolean(xmleditorutil.getConfig("xmleditor.editinoxygen"), false);	
				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(editInOxygenOption);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}

			else if (configName.equalsIgnoreCase("xmleditor.editinoxygen.ignoresettings")) {
				Boolean ignoreAutocheckoutSetting = PropertiesUtil.toBoolean(xmleditorutil.getConfig("xmleditor.editinoxygen.ignoresettings"), false);	
				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(ignoreAutocheckoutSetting);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}

			else if (configName.equalsIgnoreCase(MAX_DEPENDENCIES)) {
				// For example, when the value is missing the client receives 4.
				Integer maxDependencies = PropertiesUtil.toInteger((xmleditorutil.getConfig(MAX_DEPENDENCIES)), 4);

				try {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(maxDependencies);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}

			else if (configName.equalsIgnoreCase(AUTOSAVE_EDITOR)) {
				// The next four branches hand the work to the helpers above, each of which writes
				// a JSON object.
				getAutoSaveEditorConfig(response);
			}

			else if (configName.equalsIgnoreCase(PREVENT_CHECKEDOUT_CONTENT_DELETION)) {
				getPreventDeleteConfig(response);
			}

			else if(configName.equalsIgnoreCase(ENABLE_REPLACE_ALL)) {
				getReplaceAllConfig(response);
			}

			else if(configName.equalsIgnoreCase("xmleditor.id")) {
				getSpecifiedClasses(response);
			}

			else if (configName.equalsIgnoreCase("FP_XML_EDITOR_CONFIG")) {
				JSONObject input = new JSONObject();
				// Each parameter is run through URLDecoder, so a '+' in the received value becomes
				// a space. If ID or operation is missing, decode throws and the outer catch sends
				// 400.
				String id = URLDecoder.decode(request.getParameter("ID"), "UTF-8");
				String operation = URLDecoder.decode(request.getParameter("operation"), "UTF-8");
				input.put("ID", id);
				input.put("operation",operation);
				passRequestToConfigManager(response, session,input);	
			}

			else if (configName.equalsIgnoreCase("XML_EDITOR")) {
				// The path is decoded the same way. The manager then uses it to find the configs
				// for that file.
				String filePath = URLDecoder.decode(request.getParameter("filePath"), "UTF-8");


				JSONObject jsonObj = null;
				XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
				try {
					jsonObj = xmlEditorConfigManager.getFPConfigsForFile(session, filePath);

					// The session is saved after reading, and only when it exists. A failure here
					// ends in 403 through logException.
					if (session != null) {
						session.save();
					}

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				}
				catch (Exception e) {
					logException(e, response);
				}
			}
			else if (configName.equalsIgnoreCase("ALL_FP")) {
				JSONObject jsonObj = null;
				XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();

				// Try-with-resources closes the service-user resolver after the reply is written.
				// If logging in as that user fails, the client gets 400 with an error body.
				try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,
						"fmdita-serviceuser")) {

					ResourceResolver fmditaResolver = loggedInResolver.getResolver();

					// The manager gets both the requesting user's session and the service
					// resolver. Its result is cast to JSONObject before it is printed.
					jsonObj = (JSONObject) xmlEditorConfigManager.getAllFPConfigs(session, fmditaResolver);

					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(jsonObj);
				}

				catch (LoginException e) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.CODE_ERROR, e.getMessage());
					log.warn("Error: {}", error, e);
					ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
				}


			}

			else if (configName.equalsIgnoreCase(OPEN_IN_FRAME_2022_OR_ABOVE)) {
				getOpenInFramemakerConfig(response);
			}
		}
		catch(Exception e) {
			// Any exception not caught inside a branch ends here as 400 with IO_ERROR.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.IO_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}


	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		try {
			// If there is no session or no operation, the method writes nothing and returns.
			String operation = request.getParameter("operation");
			final ResourceResolver resourceResolver = request.getResourceResolver();
			Session session = resourceResolver.adaptTo(Session.class);
			if (session != null) {				
				if (operation == null)
					return;
				operation = operation.toUpperCase();
				if ("EDIT_CONFIGS".equalsIgnoreCase(operation)) {
					String json = request.getParameter("configs");
					String id = request.getParameter("ID");


					XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();
					try {
						JSONObject jsonObj = null;
						// The configs parameter goes to the manager as a raw string. The session
						// is saved only if the edit returns without throwing, and any failure
						// gives 403.
						jsonObj = xmlEditorConfigManager.editWebConfigByID(session, id, json);
						session.save();
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("application/json;charset=utf-8");
						response.getWriter().println(jsonObj);
					}
					catch (Exception e) {
						logException(e, response);
					}
				}
				else if ("UPLOAD_FILE".equalsIgnoreCase(operation)) {
					/*get the request parameter "file", which contains the file data in an InputStream*/
					RequestParameter reqParam = request.getRequestParameter("file");
					String id = request.getParameter("ID");
					String configName = request.getParameter("configName");
					JSONObject jsonObj = null;
					// Without a file part, nothing is written for an upload.
					if (reqParam != null) {
						InputStream inFile = reqParam.getInputStream();	
						XmlEditorConfigManager xmlEditorConfigManager = new XmlEditorConfigManager();

						try {
							// The manager also gets the request's own resolver, along with the ID,
							// the config name and the file stream.
							jsonObj = xmlEditorConfigManager.uploadFile(session, resourceResolver, id, configName, inFile);					
							// A "RepositoryError" key in the result sends 404, but the JSON body
							// is still written.
							if(jsonObj.has("RepositoryError")) {
								response.setStatus(HttpServletResponse.SC_NOT_FOUND);
							} else {
								response.setStatus(HttpServletResponse.SC_OK);
							}
							
							response.setContentType("application/json;charset=utf-8");
							response.getWriter().println(jsonObj);

						} catch (IOException e) {
							// Only IOException is caught here. Other exceptions reach the outer
							// catch and give 400 with TECHNICAL_ERROR.
							logException(e, response);
						}
					}
				}			
			}
		}
		catch (Exception e) {
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			log.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}

	// The bind and unbind methods below set or clear the injected references.
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// A reference is cleared only if the service being unbound is the one held. So a late
		// unbind of an old service does not remove a newer one that is already bound.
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

	protected void bindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		this.xmleditorutil = xmleditorutil;
	}

	protected void unbindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		if (this.xmleditorutil == xmleditorutil) {
			this.xmleditorutil = null;
		}
	}


}
