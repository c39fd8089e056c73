/*
 * Creates a DITA topic, map or ditaval file under a parent path from POST parameters, optionally
 * as a template. doPost works out the file name and extension, and for templates picks a thumbnail
 * stream and a description. It then delegates creation to an ICreateTemplate from the factory,
 * saves the session and triggers the DAM update workflow. Under the root template folder it also
 * registers the template through templateMigration and releases any lock via
 * getLockStatusOfTemplateAndUnlock. Results go back as an HTML fragment with status 201, 409 or
 * 410; other failures become a JSON error with status 400.
 */
package com.adobe.fmdita.xmleditor.core.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.AssetType;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.templates.CreateTemplateFactory;
import com.adobe.fmdita.templates.ICreateTemplate;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.templates.TemplatesMigration;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.adobe.guides.core.exception.UUIDExistsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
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
 * Registered at a fixed path and answers POST only.
 */
@SlingServlet(paths = "/bin/fmdita/xmleditor/create", methods = { "POST" }, metatype = false)
public class CreateDitaPageServlet extends SlingAllMethodsServlet
{

	private static final long serialVersionUID = 2598426539166789516L;
	protected final Logger log = LoggerFactory.getLogger(getClass());
	public static final String TOPIC = "topic";
	// Used as a resource bundle key, so the visible word is the localized value, not this literal.
	public static final String ERROR = "Error";
	public static final String DD_CLOSE_TAG = "</dd>";
	public static final String DD_DL_CLOSE_TAGS = "</dd></dl>";
	public static final String DIV_CLOSE_TAG = "</div>";
	public static final String A_LI_CLOSE_TAGS = "</a></li>";
	// Serves both as bundle key and as the fallback English text of the topic success message.
	public static final String YOUR_TOPIC_HAS_BEEN_CREATED = "Your topic has been created.";

	// In-memory output stream whose written bytes can be read back as an input stream; the stream
	// reads the internal buffer directly, limited to the count of bytes written so far.
	static class CopyStream extends ByteArrayOutputStream
	{
		InputStream getInputStream()
		{
			return new ByteArrayInputStream(buf, 0, count);
		}
	}
	
	// Services below are injected by the component runtime; each has a bind/unbind pair at the end
	// of the class that sets or clears the field.
	@Reference
	private ResourceResolverFactory resolverFactory;
	@Reference
	protected SlingRepository repository;
	@Reference
	TemplatesMigration templateMigration;
	@Reference
	ReProcessAssetHandler reProcessAssetHandler;
	@Reference
	XmlEditorConfigService xmlEditorConfig;
	@Reference
	SessionUtils sessionUtils;
	@Reference
	CreateTemplateFactory createTemplateFactory;




	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws IOException
	{
		try
		{
			ResourceBundle resourceBundle = req.getResourceBundle(req.getLocale());
			String name = req.getParameter("name") != null ? req.getParameter("name") : "";
			String title = req.getParameter("title") != null ? req.getParameter("title") : "Default Title";
			String parentPath = req.getParameter("parent") != null ? req.getParameter("parent") : "";
			String templatePath = req.getParameter("template") != null ? req.getParameter("template") : "";
			String redirectPath = req.getParameter(":redirect") != null ? req.getParameter(":redirect") : "";
			// Only the exact, case-sensitive value "true" turns template mode on; "TRUE" or "yes"
			// give false.
			Boolean isTemplate = req.getParameter("isTemplate") != null ? req.getParameter("isTemplate").equals("true") : false;
			String description = req.getParameter("description") != null ? req.getParameter("description") : "";
			// Any type other than "topic" (case-insensitive) is later treated as a map by the
			// factory lookup.
			String type = req.getParameter("type") != null ? req.getParameter("type") : TOPIC ;
          	InputStream in = null;            
            // A missing or non-boolean config value falls back to false, so names are then not
            // generated.
            boolean bCreateUniqueName = PropertiesUtil.toBoolean(xmlEditorConfig.getConfig("xmleditor.uniquefilenames"), false);
            if(bCreateUniqueName && StringUtils.isEmpty(name))
            {
                // Without a UUID environment the title becomes the file name, e.g. title "Intro"
                // gives name "Intro", which the block below turns into "Intro.dita".
                name = Environment.isUUID()? UuidReference.getInstance(parentPath).getResourcePath() : title;
            }
            // Extensions are forced for every template, and for other files only when the name has
            // none; e.g. a non-template name "guide.xml" is kept as is.
            if(isTemplate || StringUtils.isEmpty(FilenameUtils.getExtension(name)))
            {
                //Give the file name the extension matching its type
              	if(type.equalsIgnoreCase(TOPIC) && !StringUtils.isEmpty(templatePath) && templatePath.endsWith(".ditaval"))
                {
                    // A topic built from a template path ending in ".ditaval" gets that extension
                    // instead of ".dita".
                    name = NodeUrlUtil.changeExtension(name, ".ditaval");
                }
                else if(type.equalsIgnoreCase(TOPIC) && !name.endsWith(".dita"))
                {
                    // Appends rather than replaces, so a topic template named "intro.xml" becomes
                    // "intro.xml.dita".
                    name = name + ".dita";
                }
                else if(type.equalsIgnoreCase("map") && !name.endsWith(".ditamap"))
                {
                    // Unlike topics, maps replace any existing extension; a type that is neither
                    // topic nor map gets no extension added.
                    name = NodeUrlUtil.changeExtension(name, ".ditamap");
                }
            }
					
			// Used for the edit link, template registration and the DAM workflow; the create call
			// itself builds its path with NodeUrlUtil.appendPath.
			String newTopicPath = parentPath + "/" + name;

			// Form encoding turns spaces into "+", which is swapped for "%20" so the src value
			// decodes back to a space, e.g. "/a/My Topic.dita" becomes "%2Fa%2FMy%20Topic.dita".
			String editPath = "/libs/fmdita/clientlibs/xmleditor/page.html?src=" +
					URLEncoder.encode(newTopicPath).replace("+", "%20");
			
			String respHtml = "";
			
			// Drops a title suffix equal to the file's extension, e.g. title "intro.dita" with
			// name "intro.dita" leaves title "intro".
			if(title.endsWith("." + FilenameUtils.getExtension(name) )) {
				title = FilenameUtils.removeExtension(title);
			}
			
			Session session = null;
			
			try
			{
				// Set before the writer is obtained when the body is printed, so the HTML is
				// written as UTF-8.
				resp.setCharacterEncoding("UTF-8");
				ResourceResolver resolver = req.getResourceResolver();
				// The JCR session comes from the request's resolver, so all reads and writes run
				// under the requesting user's session.
				session = resolver.adaptTo(Session.class);
				// Applied before any node is created so it covers every write saved later in this
				// request.
				sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
				if(isTemplate){
					// Optional uploaded thumbnail for the template; absent for plain files.
					RequestParameter reqParam = req.getRequestParameter("coverImage");
					if(reqParam!=null){
						in=reqParam.getInputStream();
					}
					// A stream reporting zero available bytes counts as no upload, so the default
					// thumbnail is used.
					if(in!=null && in.available()!=0){
					 //User provided thumbnail
					}else{ //User didn't provide lets set default thumbnail
					  Node imageNode = null;
					  // First choice is the thumbnail stored under the source template; otherwise
					  // a generic image chosen by type.
					  String templateThumbnailNode = templatePath + "/" + "thumbnail/jcr:content/renditions/original"
											+ "/" + "jcr:content";
					  if(session.nodeExists(templateThumbnailNode)){
							imageNode = session.getNode(templateThumbnailNode);
						}else{
							String thumbPath = type.equalsIgnoreCase(TOPIC)?"/libs/fmdita/report/images/thumbnail-genericXML.png/jcr:content":"/libs/fmdita/report/images/thumbnail-map.png/jcr:content";
							imageNode = session.getNode(thumbPath);
					  }
				  	  in = imageNode.getProperty("jcr:data").getBinary().getStream();
				    }
					// Request description wins; otherwise the template's stored description is
					// used. This runs outside the inner try, so a template path without
					// jcr:content fails with the outer 400 JSON error, not 410.
					if(StringUtils.isEmpty(description)
						&& session.getNode(templatePath + "/" + "jcr:content").hasProperty("templateDescription"))
					{
					   description = session.getNode(templatePath + "/" + "jcr:content").getProperty("templateDescription").getString();
					}
					
					 
				}
				try
				{
					
					// Topic maps to AssetType.TOPIC; every other type value maps to AssetType.MAP.
					ICreateTemplate ditaCreate = createTemplateFactory.getInstance(type.equalsIgnoreCase(TOPIC) ? AssetType.TOPIC : AssetType.MAP);
					ditaCreate.setCreateUnique(bCreateUniqueName);
					ditaCreate.create(session, title, NodeUrlUtil.appendPath(parentPath, name), templatePath, resolver, isTemplate);
					// Registration and unlocking happen only for templates created directly in the
					// root template folder.
					if(TemplatesConfig.isRootTemplateFolder(parentPath) && isTemplate){
						templateMigration.createTemplate(newTopicPath,title,description,in,resolver, session); 
						getLockStatusOfTemplateAndUnlock(newTopicPath,session,resolver);	
					}
					
					// The redirect path is XML-escaped because it is placed in an href attribute;
					// the edit path is already URL-encoded.
					respHtml = getSuccessResponse(resourceBundle, StringEscapeUtils.escapeXml(redirectPath), editPath, type.equalsIgnoreCase(TOPIC));
					
					// Saved after creation and registration; a failed save raises a
					// RepositoryException, which yields 410 and skips the workflow.
					session.save();
					reProcessAssetHandler.triggerDamUpdateWorkflow(session, newTopicPath);
					// 201 is set only after save and workflow trigger both succeed.
					resp.setStatus(SlingHttpServletResponse.SC_CREATED);
		
				} catch (final UUIDExistsException e)
				{
					// UUID clash: 409 with the clashing UUID and the other file's path,
					// HTML-escaped before insertion.
					resp.setStatus(SlingHttpServletResponse.SC_CONFLICT);
					respHtml = "<div><dl>";
					respHtml += "<dt class='foundation-form-response-status-code'>Status</dt><dd>409</dd>";
					respHtml += "<dt class='foundation-form-response-title' >Title</dt><dd>" + resourceBundle.getString(ERROR) + DD_CLOSE_TAG;
					respHtml += "<dt  class='foundation-form-response-description'>Description</dt>" + "<dd>File with same UUID " + StringEscapeUtils.escapeHtml(String.valueOf(e.uuid)) + " exists at " + StringEscapeUtils.escapeHtml(String.valueOf(e.otherpath)) + DD_DL_CLOSE_TAGS;
					respHtml += DIV_CLOSE_TAG;
					log.warn("Error: ",e);
				} catch (ItemExistsException e) {
					log.warn("Error: Topic already exists",e);
					resp.setStatus(SlingHttpServletResponse.SC_CONFLICT);
					respHtml = getItemExistsResponse(resourceBundle);
				} catch (RepositoryException e) {
					resp.setStatus(SlingHttpServletResponse.SC_GONE);
					respHtml = getRepositoryException(resourceBundle);
					log.warn("Error: Repository exception : ",e);
				}
	                
			} catch (Exception e) {
                    // Non-repository failures are logged here and rethrown to the outer handler,
                    // which answers with a 400 JSON error.
                    log.warn("Error: ",e);
                    throw e;
			}
			// Reached only through the inner try, so the body is a success or one of the HTML
			// error fragments.
			resp.getWriter().print(respHtml);
		}
		catch ( Exception e)
        {
            // Catch-all: the exception message becomes a technical-error JSON body sent with
            // status 400.
            DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR , e.getMessage());
            log.warn("Error: {}",error , e);
            ResponseUtils.updateStatusOfResponse(resp, javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
        }
	}
		
	// Each call returns a fresh manager; getLockStatusOfTemplateAndUnlock obtains its manager
	// through this method.
	public VersionControlManager getNewVersionControlManager(){
		return new VersionControlManager();
	}
	
	
	// Reads the lock status of one path and, if it reports "locked", unlocks it. Returns true only
	// when the unlock result for that path has status "success"; returns false when the file is
	// not locked, the unlock fails or any exception occurs. doPost ignores the result.
	public Boolean getLockStatusOfTemplateAndUnlock(String path,Session session,ResourceResolver resolver)
			throws JSONException
	{
		
		JSONObject lockStatusOfTemplate = new JSONObject("{}");
		try
		{
			VersionControlManager vm = getNewVersionControlManager();
			String[] files = new String[] { path };
			lockStatusOfTemplate = vm.getLockStatus(session, files,resolver);
			log.debug(" lock status of template {} is {}", path, lockStatusOfTemplate);
			// Throws JSONException if the result has no entry for this path; the catch below then
			// returns false.
			JSONObject lockProps = lockStatusOfTemplate.getJSONObject(path);
			if( lockProps.has("status") && lockProps.getString("status").equals("locked") )
			{
			  //Release the lock the newly created template came out with
				log.debug("The current template is locked and the owner of the defaut template was {}",lockProps.getString("owner"));
				log.debug("Unlocking the new template file {} ",path);
				JSONObject resultUnlockJson = null;
				resultUnlockJson = vm.unlockFile(session, files, resolver, true);
				log.debug(" unlock status of template {} is {}", path, resultUnlockJson);
				JSONObject unlockLockProps = resultUnlockJson.getJSONObject(path);
				if(unlockLockProps.has("status") && unlockLockProps.getString("status").equals("success")){
				log.debug(" unlock  of template {} is successfull", path);
				return true;
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed so a lock problem does not fail the already
			// created template.
			log.warn("Exception while getting lockstatus of template {} ",path,e);			
		}		
		return false;
	}

	/**
	 * Generate response for item exists exception
	 * 
	 * @param resourceBundle
	 *            ResourceBundle used for generating response.
	 * @return Generated HTML for showing error status.
	 */
	private String getItemExistsResponse(ResourceBundle resourceBundle) {
		String respHtml = "";
		respHtml = "<div><dl>";
		respHtml += "<dt class='foundation-form-response-status-code'>Status</dt><dd>409</dd>";
		respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>" + resourceBundle.getString(ERROR)
				+ DD_CLOSE_TAG;
		// Bundle keys are the English messages; a missing key throws MissingResourceException,
		// which doPost turns into a 400 JSON error.
		respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>"
				+ resourceBundle.getString("File with same name exists.") + DD_DL_CLOSE_TAGS;
		respHtml += DIV_CLOSE_TAG;
		return respHtml;
	}
	
	/**
	 * Generate response for repository exception
	 * 
	 * @param resourceBundle
	 *            ResourceBundle used for generating response.
	 * @return Generated HTML for showing error status.
	 */
	private String getRepositoryException(ResourceBundle resourceBundle) {
		String respHtml = "";
		respHtml = "<div><dl>";
		// The 410 here matches the SC_GONE status doPost sets before calling this.
		respHtml += "<dt class='foundation-form-response-status-code'>Status</dt><dd>410</dd>";
		respHtml += "<dt class='foundation-form-response-title' >Title</dt><dd>" + resourceBundle.getString(ERROR)
				+ "</dd>";
		respHtml += "<dt class='foundation-form-response-description' >Description</dt><dd>"
				+ resourceBundle.getString("Could not create file.") + DD_DL_CLOSE_TAGS;
		respHtml += DIV_CLOSE_TAG;
		return respHtml;
	}
	
	/**
	 * Generate success response
	 * 
	 * @param resourceBundle
	 *            ResourceBundle used for generating response.
	 * @param redirectPath
	 *            Redirect URL.
	 * @param editPath
	 *            Edit page URL.
	 * @param isTopic
	 *            Indicator whether created item is of topic type or map.
	 * @return Generated HTML for showing success status.
	 */
	private String getSuccessResponse(ResourceBundle resourceBundle, String redirectPath, String editPath,
			boolean isTopic) {
		String respHtml = "";
		// Maps and topics share the layout but use different message, title and link text keys.
		if (!isTopic) {
			respHtml = "<div><dl>";
			respHtml += "<dt class='foundation-form-response-status-code'>Status</dt><dd>201</dd>";
			respHtml += "<dt  class='foundation-form-response-status-message'>Message</dt><dd>"
					+ resourceBundle.getString("Your map has been created.") + DD_CLOSE_TAG;
			respHtml += "<dt  class='foundation-form-response-title'>Title</dt><dd>"
					+ resourceBundle.getString("Map created") + DD_CLOSE_TAG;
			respHtml += "<dt  class='foundation-form-response-description'>Description</dt><dd>"
					+ resourceBundle.getString("Your map has been created.") + DD_DL_CLOSE_TAGS;
			respHtml += "<h2>Links</h2><ul class='foundation-form-response-links'>";
			// The href values are inserted unchanged; callers supply an escaped redirect path and
			// an encoded edit path.
			respHtml += "<li><a class='foundation-form-response-redirect' href='" + redirectPath + "'>"
					+ resourceBundle.getString("Done") + A_LI_CLOSE_TAGS;
			respHtml += "<li><a class='cq-siteadmin-admin-createpage-edit' href='" + editPath + "'>"
					+ resourceBundle.getString("Open Map") + A_LI_CLOSE_TAGS;
			respHtml += "</ul>" + "</div>";
		} else {
			respHtml = "<div><dl>";
			respHtml += "<dt class='foundation-form-response-status-code'>Status</dt><dd>201</dd>";
			respHtml += "<dt class='foundation-form-response-status-message'>Message</dt><dd>"
					+ resourceBundle.getString(YOUR_TOPIC_HAS_BEEN_CREATED) + DD_CLOSE_TAG;
			respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>"
					+ resourceBundle.getString("Topic created") + DD_CLOSE_TAG;
			respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>"
					+ resourceBundle.getString(YOUR_TOPIC_HAS_BEEN_CREATED) + DD_DL_CLOSE_TAGS;
			respHtml += "<dt class='foundation-form-response-status-message'>Message</dt><dd>"
					+ resourceBundle.getString(YOUR_TOPIC_HAS_BEEN_CREATED) + DD_CLOSE_TAG;
			respHtml += "<h2>Links</h2><ul class='foundation-form-response-links'>";
			respHtml += "<li><a class='foundation-form-response-redirect' href='" + redirectPath + "'>"
					+ resourceBundle.getString("Done") + A_LI_CLOSE_TAGS;
			respHtml += "<li><a class='cq-siteadmin-admin-createpage-edit' href='" + editPath + "'>"
					+ resourceBundle.getString("Open Topic") +A_LI_CLOSE_TAGS;
			respHtml += "</ul>" + "</div>";
		}
		return respHtml;
	}
	
	
	
	/**
	 * Bind resource resolver factory
	 * 
	 * @param resolverFactory
	 *            Input ResourceResolverFactory instance.
	 */
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	/**
	 * UnBind resource resolver factory
	 * 
	 * @param resolverFactory
	 *            Input ResourceResolverFactory instance.
	 */
	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		// Clears the field only if the instance being unbound is the one held, so a newer binding
		// made first is not lost.
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	/**
	 * Bind repository
	 * 
	 * @param repository
	 *            Input Repository instance.
	 */
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	/**
	 * UnBind repository
	 * 
	 * @param repository
	 *            Input Repository instance.
	 */
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	/**
	 * Bind Template Migration
	 * 
	 * @param templateMigration
	 *            Input TemplateMigration instance.
	 */
	protected void bindTemplateMigration(TemplatesMigration templateMigration) {
		this.templateMigration = templateMigration;
	}

	/**
	 * Un-Bind Template Migration
	 * 
	 * @param templateMigration
	 *            Input TemplateMigration instance.
	 */
	protected void unbindTemplateMigration(TemplatesMigration templateMigration) {
		if (this.templateMigration == templateMigration) {
			this.templateMigration = null;
		}
	}

	/**
	 * Update asset handler for assets in DAM after save operation
	 * 
	 * @param reProcessAssetHandler
	 *            Input ReProcessAssetHandler instance.
	 */
	protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}

	/**
	 * Un-Bind update asset handler for assets in DAM after save operation
	 * 
	 * @param reProcessAssetHandler
	 *            Input ReProcessAssetHandler instance.
	 */
	protected void unbindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		if (this.reProcessAssetHandler == reProcessAssetHandler) {
			this.reProcessAssetHandler = null;
		}
	}

	/**
	 * Bind xml editor config
	 * 
	 * @param xmlEditorConfig
	 *            Input XmlEditorConfigService instance.
	 */
	protected void bindXmlEditorConfig(XmlEditorConfigService xmlEditorConfig) {
		this.xmlEditorConfig = xmlEditorConfig;
	}

	/**
	 * Un-Bind xml editor config
	 * 
	 * @param xmlEditorConfig
	 *            Input XmlEditorConfigService instance.
	 */
	protected void unbindXmlEditorConfig(XmlEditorConfigService xmlEditorConfig) {
		if (this.xmlEditorConfig == xmlEditorConfig) {
			this.xmlEditorConfig = null;
		}
	}

	/**
	 * Bind session utils
	 * 
	 * @param sessionUtils
	 *            Session utilities instance.
	 */
	protected void bindSessionUtils(SessionUtils sessionUtils) {
		this.sessionUtils = sessionUtils;
	}

	/**
	 * Un-bind session utils
	 * 
	 * @param sessionUtils
	 *            Session utilities instance.
	 */
	protected void unbindSessionUtils(SessionUtils sessionUtils) {
		if (this.sessionUtils == sessionUtils) {
			this.sessionUtils = null;
		}
	}

	/**
	 * Bind create template factory
	 * 
	 * @param createTemplateFactory
	 *            Create template factory instance.
	 */
	protected void bindCreateTemplateFactory(CreateTemplateFactory createTemplateFactory) {
		this.createTemplateFactory = createTemplateFactory;
	}

	/**
	 * Un-bind create template factory
	 * 
	 * @param createTemplateFactory
	 *            Create template factory instance.
	 */
	protected void unbindCreateTemplateFactory(CreateTemplateFactory createTemplateFactory) {
		// Same identity check as the other unbind methods: a different instance leaves the current
		// factory in place.
		if (this.createTemplateFactory == createTemplateFactory) {
			this.createTemplateFactory = null;
		}
	}

}
