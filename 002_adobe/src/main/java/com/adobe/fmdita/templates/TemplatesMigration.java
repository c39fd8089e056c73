/*
 * An OSGi service that copies packaged or default templates into the template location and turns
 * each copy into a template entry. createDefaultTemplate gathers the source template nodes from
 * the override and default paths. moveTemplate then copies each one through the ICreateTemplate
 * callback, makes the copy referenceable and saves. createTemplate next stores the title and
 * description on the copy, creates its thumbnail asset and saves again, after which a DAM update
 * workflow is started for the new file. The injected factory, handler and session helper are
 * replaced by the bind and unbind methods.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TemplatesMigration.class)
@Properties({ @Property(name = "service.description", value = "Topic templates migration services"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Topic templates migration") })
public class TemplatesMigration {
	// When this field is unbound, getAssetManagerAdapterInstance builds a facade directly instead.
	@Reference
	AssetMgrFacadeFactory assetMgrFacadeFactory;
	@Reference
	ReProcessAssetHandler reProcessAssetHandler;
	@Reference
	SessionUtils sessionUtils;

	protected static final Logger log = LoggerFactory
			.getLogger(TemplatesMigration.class);

	// Writes templateTitle and templateDescription on the file's jcr:content and dc:title on its
	// metadata, then stores the thumbnail as an image/png asset named thumbnail under the file.
	// Errors are logged at info level and are not rethrown.
	public void createTemplate(String topicPath, String title,
			String description, InputStream in, ResourceResolver resolver,
			Session session) {

		try {
			String jcrPath = NodeUrlUtil.appendJCRContent(topicPath);
			Node topicNode = session.getNode(jcrPath);
			String metadataPath = NodeUrlUtil.appendPath(jcrPath, "metadata");
			Node metadataNode = session.getNode(metadataPath);

			topicNode.setProperty("templateTitle", title);
			topicNode.setProperty("templateDescription", description);
			metadataNode.setProperty("dc:title", title);

			AssetManagerFacade assetMgr = getAssetManagerAdapterInstance(resolver);
			String thumbnailFile = NodeUrlUtil.appendPath(topicPath, "thumbnail");
			assetMgr.createAsset(thumbnailFile, in, "image/png", true);
			// Saves the property changes made above.
			session.save();
		} catch (Exception e) {
			log.info("Error: Unable to create template", e);
		}
	}
	
	protected void addToMap(Session session, String nodePath, Map<String,String> templatesMap) throws RepositoryException {
		// A missing node is skipped, so either template location may be absent.
		if(session.itemExists(nodePath)) {
			Node templatesNode = session.getNode(nodePath);
			NodeUtils.addToMap(templatesNode, templatesMap);
		}
	}
	
	// Override entries are added first. Default entries are added next, and NodeUtils.addToMap
	// keeps the first path put for a key, so an override wins over a default of the same name.
	// Templates that failed to move, returning null or empty, are dropped from the result.
	protected List<String> createDefaultTemplate(TemplatePaths templatePaths, ICreateTemplate createTemplateCallBack, Session session, ResourceResolver resolver) {
		try {
			// This is a HashMap, so templates are moved in no fixed order.
			HashMap<String, String> templatesMap = new HashMap<String, String>();
			addToMap(session, templatePaths.getOverrideTemplatePath(), templatesMap);
			addToMap(session, templatePaths.getDefaultTemplatePath(), templatesMap);
			return templatesMap.entrySet().stream()
					.map(entry -> moveTemplate(templatePaths, createTemplateCallBack, session, resolver, entry.getValue()))
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toList());
		} catch (Exception ex) {
			// A failure while gathering templates returns an empty list rather than throwing.
			log.info("Error: Unable to create default templates", ex);
			return new ArrayList<>();
		}
	}


	// Returns the new file name, or null when the move fails. When creation throws
	// ItemExistsException, the name is still returned, so that template counts as moved.
	public String moveTemplate(TemplatePaths templatePaths, ICreateTemplate createTemplateCallBack, Session session, ResourceResolver resolver, String path) {
		String name = null;
		try {

			// Saves made in this method run as a workflow process; the settings are reverted after
			// the thumbnail step.
			sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);

			Node template = session.getNode(path);
			boolean isPackaged = templatePaths.isPackagedTemplate();
			// Packaged templates keep jcr:title on the node itself, while others keep
			// templateTitle on jcr:content; an empty title becomes Default.
			String title = getTemplateProp(session, path, isPackaged?"jcr:title":"templateTitle", isPackaged);
			title = StringUtils.isEmpty(title) ? "Default" : title;
			String description = getTemplateProp(session, path, isPackaged?"jcr:description":"templateDescription", isPackaged);
			// A node named ditaval becomes ditaval.ditaval; any other name gets the extension
			// configured for this set of templates.
			name = template.getName().equals("ditaval") ? "ditaval.ditaval" : NodeUrlUtil.changeExtension(template.getName(), templatePaths.getTemplateExtension());
			String newTemplatePath = NodeUrlUtil.appendPath(templatePaths.getTemplateLocation(), name);
			AssetManagerFacade assetManager = getAssetManagerAdapterInstance(resolver);			
			// Every migrated template is created with createUnique true and createPropertiesFile
			// false.
			createTemplateCallBack.create(session, title, newTemplatePath, template.getPath(), resolver, true, false, assetManager);
			String topicPath = NodeUrlUtil.appendPath(templatePaths.getTemplateLocation(), name);
			Node topicNode = session.getNode(topicPath);
			// The mixin is added before the save so that it is stored with the new file.
			topicNode.addMixin("mix:referenceable");

			session.save();

			// Uses the thumbnail asset's original rendition if there is one, and otherwise a
			// thumbnail.png child. If neither exists, the move ends in the catch below, after the
			// file has already been saved.
			Node thumbnailNode = getThumbnailNode(template);
			InputStream in = NodeUtils.getJcrData(thumbnailNode);
			createTemplate(topicPath, title, description, in, resolver, session);
			sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resolver);
			sessionUtils.revertSessionToSaveAsWorkflowProcess(session);			
			// The workflow starts only after the session settings have been reverted.
			reProcessAssetHandler.triggerDamUpdateWorkflow(session, newTemplatePath);
			return name;

		} catch (ItemExistsException e) {
			return name;
		} catch (Exception ex) {
			log.warn("Error: Unable to create default template", ex);
			log.debug("Unable to create default template: ", ex);
		}

		return null;
	}

	// Packaged templates are read from the node itself and others from its jcr:content; a missing
	// property gives an empty string.
	private String getTemplateProp(Session session, String nodePath, String prop, boolean isPackagedTemplate)
			throws RepositoryException {
		String nodeJCRPath = NodeUrlUtil.appendJCRContent(nodePath);
		Node node = session.getNode(isPackagedTemplate? nodePath:nodeJCRPath);
		return NodeUtils.getStringProperty(node, prop, "");
	}

	private Node getThumbnailNode(Node template) throws RepositoryException {
		if (template.hasNode("thumbnail/jcr:content/renditions/original")) {
			return template.getNode("thumbnail/jcr:content/renditions/original");
		} else {
			return template.getNode("thumbnail.png");
		}
	}
	
	private AssetManagerFacade getAssetManagerAdapterInstance(ResourceResolver resolver) {
		
		if(assetMgrFacadeFactory != null) {
			return assetMgrFacadeFactory.getAssetMgrFacade(resolver);
		}else {
			return new AssetManagerFacade(resolver);
		}
	}

	protected void bindAssetMgrFacadeFactory(AssetMgrFacadeFactory assetMgrFacadeFactory) {
		this.assetMgrFacadeFactory = assetMgrFacadeFactory;
	}
	
	// Clears the field only if it still holds the instance being unbound, so a newer binding is
	// kept; the two unbind methods below follow the same rule.
	protected void unbindAssetMgrFacadeFactory(AssetMgrFacadeFactory factory) {
		if(assetMgrFacadeFactory == factory){
			assetMgrFacadeFactory = null;
		}
	}
	
	protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}
	
	protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
		if(reProcessAssetHandler == handler) {
			reProcessAssetHandler = null;
		}
	}

	protected void bindSessionUtils(SessionUtils sessionUtils) {
		this.sessionUtils = sessionUtils;
	}

	protected void unbindSessionUtils(SessionUtils utils) {
		if(sessionUtils == utils) {
			sessionUtils = null;
		}
	}
}
