/*
 * Keeps the repository locations of DITA topic, map and PDF templates and serves template lists
 * and edits built on them. The static fields are shared by every caller: setLocations derives the
 * three folder paths from one root, and init also resets the cached default template id lists, so
 * one of them must run before any getter returns a usable location. Activation runs this against
 * DEFAULT_TEMPLATE_PATH, creates the topic and map folders, and asks TemplatesMigration to create
 * default templates whose ids become the default lists. Lookups read default ids, folder profiles
 * or folder contents. The PDF methods update title, description and preview, or duplicate a
 * template through CopyService, refusing titles already used by another user PDF template.
 */
package com.adobe.fmdita.templates;

import com.adobe.aem.guides.service.CopyService;
import com.adobe.aem.guides.service.KonnectResInstallService;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditatopic.CreateDitaTopic;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.CORChainException;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.adobe.guides.dto.TemplatesPropertiesDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.XML;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component published under its own class; the three referenced services are set through the
 * bind and unbind methods at the end of the class.
 */
@Component
@Service(value = TemplatesConfig.class)
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION, value = "Dita Template configurator"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class TemplatesConfig {
	// Creates the default topic and map templates and moves custom templates from an old location.
	@Reference
	TemplatesMigration templatesMigration;
	// Performs the node copy in duplicateTemplate.
	@Reference
	CopyService copyService;
	// Read only in activate, to open a service-user resolver.
	@Reference
	ResourceResolverFactory resolverFactory;

	private static KonnectResInstallService konnectInitializer = null;
	protected final static Logger log = LoggerFactory.getLogger(TemplatesConfig.class);
	public static final String OLD_DEFAULT_TEMPLATE_PATH = "/content/dam/topic-templates";
	// Root passed by activate; setLocations appends the topics, maps and pdf folder names to it.
	public static final String DEFAULT_TEMPLATE_PATH = "/content/dam/dita-templates";
	// Null until setLocations runs; shared by all instances and static callers.
	private static String topicTemplateLocation;
	private static String mapTemplateLocation;
	private static String pdfTemplateLocation;
	// Cached default template ids: init replaces these lists with empty ones, and the
	// getDefault*TemplateIds methods refill an empty one from the global folder profile.
	private static List<String> defTopicTempIDs ;
	private static List<String> defMapTempIDs ;
	private static List<String> defPDFTempIDs ;
	// Appended to system PDF template keys so that a system and a user template with the same
	// folder name stay as separate entries when getAllPDFTemplates merges them.
	private static final String SYSTEM_PDF_ID_SUFFIX = "_system";


	// System PDF templates are read from this fixed path, not from the configurable root.
	private static final String SYSTEM_PDF_TEMPLATES_PATH = "/libs/fmdita/pdf";
	// The /libs defaults and their /apps counterparts are passed together into TemplatePaths for
	// createDefaultTemplate.
	private static final String TOPIC_DEFAULT_TEMPLATE_PATH = "/libs/fmdita/xmleditor/templates";
	private static final String TOPIC_OVERRIDE_TEMPLATE_PATH = "/apps/fmdita/xmleditor/templates";
	private static final String MAP_DEFAULT_TEMPLATE_PATH = "/libs/fmdita/ditamapeditor/core/templates";
	private static final String MAP_OVERRIDE_TEMPLATE_PATH = "/apps/fmdita/ditamapeditor/core/templates";
	private static final String TOPIC_TEMPLATE_FOLDER_NAME = "topics";
	private static final String MAP_TEMPLATE_FOLDER_NAME = "maps";
	private static final String PDF_TEMPLATE_FOLDER_NAME = "pdf";
	// Returned unchanged by getTranslationDefaultSrxBrowseLocation.
	private static final String TRANSLATION_DEFAULT_SRX_BROWSE_LOCATION = "/content/dam";
	@SuppressWarnings("unused")
	public static final String DITA_EXT = ".dita";

	/**
	 * Moves custom templates from the old location into the new template root.
	 */
	public void moveOlderTemplates(String newRootPath, String oldPath, ResourceResolver resolver) {

		// Any failure, including one from init or the move, is logged and not rethrown.
		try {
			Session session = resolver.adaptTo(Session.class);
			// init must come first: it points the topic location at the new root and creates that
			// folder, and moveCustomTemplate uses that location as the destination. It also
			// empties the cached default id lists.
			init(newRootPath, session);

			moveCustomTemplate(oldPath, session, resolver);

		} catch (Exception e) {
			log.error("Unable to move older topic-templates to new location", e);
		}
	}

	// Sets the template locations at the default root and saves the folders init creates.
	@Activate
	protected void activate() {
		// Try-with-resources closes the service resolver once initialization and the save are
		// done.
		try (ResourceResolver resolver = resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams)) {
			initializeTemplatesFolder(DEFAULT_TEMPLATE_PATH, resolver);
			// initializeTemplatesFolder does not save the session itself, so the folders created
			// by init are persisted by this call.
			resolver.adaptTo(Session.class).save();
		} catch (Exception e) {
			log.error("Unable to initialize templates folder", e);
		}
	}

	// Points all locations at rootPath, creates the folders and rebuilds the default topic and map
	// id lists from the ids createDefaultTemplate returns. The PDF list stays empty after init, so
	// getDefaultPDFTemplateIds falls back to the global profile. Errors are logged and the session
	// is left unsaved.
	public void initializeTemplatesFolder(String rootPath, ResourceResolver resolver) {
		try {
			Session session = resolver.adaptTo(Session.class);
			init(rootPath, session);
			defTopicTempIDs.clear();
			defMapTempIDs.clear();
			// Topic defaults are handled with the .dita extension and map defaults with .ditamap.
			TemplatePaths templatePaths = new TemplatePaths(TOPIC_DEFAULT_TEMPLATE_PATH, TOPIC_OVERRIDE_TEMPLATE_PATH, getTopicLocation(), ".dita");
			defTopicTempIDs.addAll(templatesMigration.createDefaultTemplate(templatePaths, new CreateDitaTopic(), session, resolver));
			defMapTempIDs.addAll(templatesMigration.createDefaultTemplate(new TemplatePaths(MAP_DEFAULT_TEMPLATE_PATH, MAP_OVERRIDE_TEMPLATE_PATH, getMapLocation(), ".ditamap"), new CreateDitaMap(), session, resolver));
		} catch (Exception ex) {
			log.error("Unable to initialize templates folder", ex);
		}
	}

	// Returns the name of every child node of pdfLocation, folder or not. For children "a" and "b"
	// the result is ["a", "b"]. A missing path gives an empty list, and a repository error gives
	// the names gathered before it.
	public static List<String> getDefaultPDFTemplateIdsForGlobalProfile(String pdfLocation, Session session){
		List<String> pdfTemplateIds = new ArrayList<>();
		try {
			if (!session.nodeExists(pdfLocation)) {
				log.error("Node with path {} does not exist", pdfLocation);
				return new ArrayList<>();
			}else{
				Node pdfTemplateNode = session.getNode(pdfLocation);
				NodeIterator itr = pdfTemplateNode.getNodes();
				while (itr.hasNext()) {
					Node node = itr.nextNode();
					pdfTemplateIds.add((node.getName()));
				}
				return pdfTemplateIds;
			}
		} catch (RepositoryException e) {
			log.error("Node with path {} does not exist", pdfLocation, e);
		}
		return pdfTemplateIds;
	}

	/**
	 * init the locations for session.
	 * 
	 * @param rootPath, root template folder location
	 * @param session
	 */
	private static void init(String rootPath, Session session) {
		// Fresh lists replace any ids loaded earlier from the global profile, so the next
		// getDefault* call reloads them.
		defTopicTempIDs = new ArrayList<>();
		defMapTempIDs = new ArrayList<>();
		defPDFTempIDs = new ArrayList<>();
		// Locations are set before createTemplateFolders, which reads the static topic and map
		// paths. Folder-creation failures are only logged, so callers continue with the locations
		// already set.
		setLocations(rootPath);
		try {
			createTemplateFolders(session);

		} catch (RepositoryException e) {
			log.error("Could not create template folders {}", e.getMessage());

		}
	}

	/**
	 * Moves the custom templates found under the old template path to the
	 * current topic template location.
	 * @param oldTempPath
	 * @param session
	 * @param resolver
	 */
	@SuppressWarnings("unchecked")
	protected void moveCustomTemplate(String oldTempPath, Session session, ResourceResolver resolver) {
		try {
			// oldTempPath serves as both source roles of TemplatePaths; the destination is the
			// current topic location.
			TemplatePaths templatePaths = new TemplatePaths(oldTempPath, oldTempPath, getTopicLocation(), ".dita");
			templatePaths.setPackagedTemplate(false);
			List<String> templatesList = (List<String>) getCustomTemplates(oldTempPath, session);

			// All moves share one try, so an exception from one moveTemplate call skips the
			// remaining templates.
			templatesList.stream().forEach(
					template -> templatesMigration.moveTemplate(templatePaths, new CreateDitaTopic(), session, resolver, template));
		} catch (Exception e) {
			log.warn("Error occurred while moving custom templates :: {}", e.getMessage());
		}
	}

	/**
	 * Get all Custom added topic templates
	 * 
	 * @param templatePath
	 * @param session
	 * @return
	 * @throws RepositoryException
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getCustomTemplates(String templatePath, Session session) throws RepositoryException {
		// session.getNode throws when templatePath is missing, and the caller catches that.
		List<String> templatesList = new ArrayList<>();
		Node templatesNode = session.getNode(templatePath);
		NodeIterator iter = templatesNode.getNodes();
		while (iter.hasNext()) {
			Node templateNode = iter.nextNode();
			try {
				// A child without a jcr:content node throws here; only that child is skipped, and
				// the loop goes on.
				Node contentNode = session.getNode(NodeUrlUtil.appendJCRContent(templateNode.getPath()));
				// Custom templates carry the fmdita-dita-template property, which is removed once collected
				if (contentNode.hasProperty("fmdita-dita-template")) {
					templatesList.add(templateNode.getPath());
					// The marker is removed only in the session, with no save here, so the change
					// persists only if a later save happens.
					contentNode.getProperty("fmdita-dita-template").remove();
				}
			} catch (RepositoryException e) {
				log.warn("Error in getting custom templates data:: {}", e.getMessage());
			}
		}
		return templatesList;
	}

	/**
	 * Create default template folders.
	 *
	 * @param session
	 * @throws RepositoryException
	 */
	private static void createTemplateFolders(Session session) throws RepositoryException {
		// Missing intermediate nodes are created as sling:OrderedFolder, and existing nodes are
		// left as they are. autosave is false, so the caller has to save.
		JcrUtils.getOrCreateByPath(topicTemplateLocation, "sling:OrderedFolder", "sling:OrderedFolder", session,
				false);
		JcrUtils.getOrCreateByPath(mapTemplateLocation, "sling:OrderedFolder", "sling:OrderedFolder", session, false);

	}

	// Each location is the root with one folder name appended. A root of
	// /content/dam/dita-templates gives locations ending in topics, maps and pdf.
	public static void setLocations(String path) {
		setTopicLocation(NodeUrlUtil.appendPath(path, TOPIC_TEMPLATE_FOLDER_NAME));
		setMapLocation(NodeUrlUtil.appendPath(path, MAP_TEMPLATE_FOLDER_NAME));
		setPdfLocation(NodeUrlUtil.appendPath(path, PDF_TEMPLATE_FOLDER_NAME));
	}

	public static void setTopicLocation(String path) {
		topicTemplateLocation = path;
	}

	public static String getTopicLocation() {
		return topicTemplateLocation;
	}

	public static Boolean isRootTemplateFolder(String path) {
		// The parent of the topic location is the root given to setLocations. This is a plain
		// string prefix test on that root.
		return path.startsWith(PathUtils.getNodeParentPath(topicTemplateLocation));
	}

	/**
	 * Collects the templates with the given extensions under tempLocation,
	 * keyed by their path relative to tempLocation.
	 */
	public static Map<String, Map<String, String>> getAllTemplates(Session session, DitaTemplates.Type type,
			String tempLocation, List<String> ditaExtensions) {
		Map<String, Map<String, String>> templates = new HashMap<>();
		ditaExtensions.stream()
				.map(ext -> FileUtils.findFilesWithExtension(tempLocation, ext, null, session))
				.filter(StringUtils::isNotEmpty).flatMap(Pattern.compile(";")::splitAsStream).forEach(topicPath -> {
					Map<String, String> details = new HashMap<String, String>();
					try {
						Node topicNode = session.getNode(topicPath);
						String id = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tempLocation, topicPath));
						// getTemplate returns null if the node cannot be read; such a file is
						// skipped.
						DitaTemplates topicTemplate = getTemplate(topicNode, type);
						if (topicTemplate == null) {
							return;
						}
						details.put("title", topicTemplate.getTitle());
						details.put("path", topicTemplate.getPath());
						details.put("description", topicTemplate.getDescription());
						templates.put(id, details);
					} catch (RepositoryException e) {
						log.error("Failed to get Template {}, {}", topicPath, e.getMessage());
					}
				});
		return templates;
	}

	public Map<String, Map<String, String>> getAllTemplates(Session session, DitaTemplates.Type type) {
		return this.getAllTemplates(session, type, "");
	}

	// PDF and SYSTEM_PDF read template folders, and ALL_PDF merges both. Every other type searches
	// files by extension, and for a type other than TOPIC or MAP getExtensions returns no
	// extensions, so the result is an empty map.
	public Map<String, Map<String, String>> getAllTemplates(Session session, DitaTemplates.Type type, String idSuffix) {
		if (type == DitaTemplates.Type.PDF || type == DitaTemplates.Type.SYSTEM_PDF) {
			return getPDFTemplates(session, getTemplateLocation(type), type, idSuffix);
		} else if (type == DitaTemplates.Type.ALL_PDF) {
			return getAllPDFTemplates(session);
		} else {
			return getAllTemplates(session, type, getTemplateLocation(type), getExtensions(type));
		}
	}

	public Map<String, Map<String, String>> getAllPDFTemplates(Session session) {

		// The suffix goes only onto the map keys; the "id" value inside each entry keeps the bare
		// folder name.
		Map<String, Map<String, String>> systemTemplates = getAllTemplates(session, DitaTemplates.Type.SYSTEM_PDF,
				SYSTEM_PDF_ID_SUFFIX);
		Map<String, Map<String, String>> userTemplates = getAllTemplates(session, DitaTemplates.Type.PDF, "");

		// Collectors.toMap throws IllegalStateException if a user key equals a suffixed system
		// key.
		return Stream.concat(systemTemplates.entrySet().stream(), userTemplates.entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	// Each direct child folder of folderPath is one template, and non-folder children are skipped.
	// For folder "basic" with suffix "_system", the key is basic_system while details.id stays
	// basic. A missing folderPath is logged and gives an empty map; an error on one child leaves
	// out only that child.
	private Map<String, Map<String, String>> getPDFTemplates(Session session, String folderPath,
			DitaTemplates.Type type, String idSuffix) {
		Map<String, Map<String, String>> templates = new HashMap<>();
		try {
			Node folder = session.getNode(folderPath);

			NodeIterator nodes = folder.getNodes();
			while (nodes.hasNext()) {
				Node child = nodes.nextNode();
				if (!FileUtils.isFolder(child.getPrimaryNodeType().getName())) {
					continue;
				}

				try {
					Map<String, String> details = new HashMap<String, String>();
					// Title falls back to the folder name when jcr:content has no title property.
					details.put("title", getJcrProperty(child, "title", child.getName()));
					details.put("path", child.getPath());
					details.put("type", type.toString());
					details.put("description", getJcrProperty(child, "description", ""));

					String id = child.getName();
					details.put("id", id);

					// isBlank makes a null, empty or whitespace suffix add nothing.
					id = id + (StringUtils.isBlank(idSuffix) ? "" : idSuffix);

					templates.put(id, details);

				} catch (RepositoryException e) {
					log.error("Error: ", e);
				}
			}

			return templates;
		} catch (RepositoryException e) {
			log.error("Error: ", e);
		}

		return templates;
	}

	// Reads the property from the node's jcr:content child and returns defaultValue when either
	// the child or the property is absent.
	private String getJcrProperty(Node node, String propertyName, String defaultValue) throws RepositoryException {

		if (node.hasNode(JcrConstants.JCR_CONTENT)) {
			Node jcrNode = node.getNode(JcrConstants.JCR_CONTENT);
			if (jcrNode.hasProperty(propertyName)) {
				return jcrNode.getProperty(propertyName).getString();
			}
		}

		return defaultValue;
	}

	public static Map<String, Map<String, String>> getAllTopicTemplates(Session session) {
		// Uses whatever topic location setLocations last stored.
		return getAllTemplates(session, DitaTemplates.Type.TOPIC, topicTemplateLocation,
				getExtensions(DitaTemplates.Type.TOPIC));
	}

	public static Map<String, Map<String, String>> getAllMapTemplates(Session session) {
		return getAllTemplates(session, DitaTemplates.Type.MAP, mapTemplateLocation,
				getExtensions(DitaTemplates.Type.MAP));
	}

	public static List<String> getDefaultTopicTemplateIds(Session session) {
		// A non-empty cached list is returned as is, and callers get the shared static list
		// itself. An empty list is replaced by the global profile's topic templates. Without a
		// global profile the current value is returned, which is null if init never ran.
		if (null != defTopicTempIDs && !defTopicTempIDs.isEmpty()) {
			return defTopicTempIDs;
		} else {
			FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
			if (globalProfile != null) {
				defTopicTempIDs = globalProfile.getTopicTemplates();
			}
			return defTopicTempIDs;
		}
	}

	public static List<String> getDefaultMapTemplateIds(Session session) {
		// Same caching rule as getDefaultTopicTemplateIds, applied to the map template ids.
		if (null != defMapTempIDs && !defMapTempIDs.isEmpty()) {
			return defMapTempIDs;
		} else {
			FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
			if (globalProfile != null) {
				defMapTempIDs = globalProfile.getMapTemplates();
			}
			return defMapTempIDs;
		}
	}

	public static List<String> getDefaultPDFTemplateIds(Session session) {
		// Same caching rule for PDF ids. setDefPDFTempIDs can preset this list, and init empties
		// it.
		if (null != defPDFTempIDs && !defPDFTempIDs.isEmpty()) {
			return defPDFTempIDs;
		} else {
			FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
			if (globalProfile != null) {
				defPDFTempIDs = globalProfile.getPdfTemplates();
			}
			return defPDFTempIDs;
		}
	}

	/**
	 * get a Dita Template Object
	 *
	 * @param node
	 * @return
	 */
	public static DitaTemplates getTemplate(Node node, DitaTemplates.Type type) {
		// Any exception from the DitaTemplates constructor is logged and yields null, which
		// getAllTemplates treats as a file to skip.
		DitaTemplates topicTemplate = null;
		try {
			topicTemplate = new DitaTemplates(node, type);
		} catch (Exception ex) {
			log.error("Failed to convert node to TopicTemplate ", ex);
		}
		return topicTemplate;
	}

	public static String getRootTemplateLocation() {
		// Gives back the root passed to setLocations, found as the parent of the topic location.
		return PathUtils.getNodeParentPath(topicTemplateLocation);
	}

	public static String getTemplateLocation(DitaTemplates.Type type) {
		if (type == DitaTemplates.Type.TOPIC) {
			return topicTemplateLocation;
		} else if (type == DitaTemplates.Type.MAP) {
			return mapTemplateLocation;
		} else if (type == DitaTemplates.Type.PDF) {
			return pdfTemplateLocation;
		} else if (type == DitaTemplates.Type.SYSTEM_PDF) {
			return SYSTEM_PDF_TEMPLATES_PATH;
		}
		// ALL_PDF and any other type without a mapping get null.
		return null;
	}

	public static List<String> getDefaultTemplateIds(Session session, DitaTemplates.Type type) {

		if (type == DitaTemplates.Type.TOPIC) {
			return getDefaultTopicTemplateIds(session);
		} else if (type == DitaTemplates.Type.MAP) {
			return getDefaultMapTemplateIds(session);
		} else if (type == DitaTemplates.Type.PDF) {
			return getDefaultPDFTemplateIds(session);
		}
		// SYSTEM_PDF, ALL_PDF and other types have no default ids and get an empty list.
		return new ArrayList<>();
	}

	/**
	 * Get the list of topic templates available for the given resource. Inside
	 * the template location the default template ids are used, elsewhere the
	 * templates of the resource's folder profile, falling back to the global
	 * profile.
	 * 
	 * @param resource
	 * @return
	 */
	public static List<DitaTemplates> getTopicTemplates(Resource resource, Session session) {
		return getTemplates(resource, session, DitaTemplates.Type.TOPIC);
	}

	public static List<DitaTemplates> getMapTemplates(Resource resource, Session session) {
		return getTemplates(resource, session, DitaTemplates.Type.MAP);
	}

	public static List<DitaTemplates> getTemplates(Resource resource, Session session, DitaTemplates.Type type) {
		List<DitaTemplates> topicTemplates = new ArrayList<>();
		try {
			String templateLocation = getTemplateLocation(type);
			// Resources under the template location list the default ids; any other resource lists
			// its folder profile's templates.
			if (resource.getPath().startsWith(templateLocation)) {

				List<String> templateIDS = getDefaultTemplateIds(session, type);
				for (int i = 0; i < templateIDS.size(); i++) {
					// An id is resolved against the location, and normalize turns separators into
					// forward slashes. Location /r/topics with id basic/t.dita gives
					// /r/topics/basic/t.dita.
					String fileName = FilenameUtils.normalize(templateLocation + "/" + templateIDS.get(i), true);
					if (session.nodeExists(fileName)) {
						Node topicNode = session.getNode(fileName);
						DitaTemplates template = new DitaTemplates(topicNode, type);
						// This title check exists only in this branch; the profile branch below
						// adds templates without it.
						if(!template.getTitle().equals("Ditaval")) { // we dont want Ditaval template on the template UI
							topicTemplates.add(template);
						}
					} else {
						log.info("dita template {} could not be found in the repo hence skipping it", fileName);
					}

				}

			} else {
				// A resource with no profile uses the global profile, and a profile whose list for
				// this type is null or empty is also replaced by the global one.
				FolderProfile profile = FolderProfileService.getProfileByPath(resource.getPath(), session);
				if (profile == null) {
					profile = FolderProfileService.getGlobalProfile(session);
				}

				List<String> templates = getProfileTemplates(profile, type);
				if(templates == null || templates.isEmpty()) {
					profile = FolderProfileService.getGlobalProfile(session);
					templates = getProfileTemplates(profile, type);
				}

				for (int i = 0; i < templates.size(); i++) {
					String fileName = FilenameUtils.normalize(templateLocation + "/" + templates.get(i), true);
					if (session.nodeExists(fileName)) {
						Node topicNode = session.getNode(fileName);
						DitaTemplates template=new DitaTemplates(topicNode, type);
						topicTemplates.add(template);
					} else {
						log.info("dita template {} could not be found in the repo hence skipping it", fileName);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the lookup, and the templates gathered before it are still
			// returned.
			log.error("Could not get templates {}", ex.getMessage());
		}

		return topicTemplates;
	}

	private static List<String> getProfileTemplates(FolderProfile profile, DitaTemplates.Type type) {
		// TOPIC reads topic templates and PDF reads PDF templates. Every other type, including
		// SYSTEM_PDF, reads map templates. profile must not be null.
		List<String> templates = type == DitaTemplates.Type.TOPIC ? profile.getTopicTemplates()
				: profile.getMapTemplates();

		if (type == DitaTemplates.Type.PDF) {
			templates = profile.getPdfTemplates();
		}
		return templates;
	}

	public static String getMapLocation() {
		return mapTemplateLocation;
	}

	public static void setMapLocation(String mapTemplateLocation) {
		TemplatesConfig.mapTemplateLocation = mapTemplateLocation;
	}

	public static void setPdfLocation(String mapTemplateLocation) {
		// Sets the PDF location used by getPDFLocation, duplicateTemplate and getTargetPath.
		TemplatesConfig.pdfTemplateLocation = mapTemplateLocation;
	}

	public static String getPDFLocation() {
		return TemplatesConfig.pdfTemplateLocation;
	}

	public static List<String> getExtensions(DitaTemplates.Type type) {
		if (type == DitaTemplates.Type.TOPIC) {
			return Arrays.asList(".xml", ".dita", ".ditaval");
		} else if (type == DitaTemplates.Type.MAP) {
			return Arrays.asList(".ditamap", ".bookmap");
		}
		return new ArrayList<>();
	}

	public static void setDefPDFTempIDs(List<String> defPDFTempIDs) {
		// Presets the cache, and a non-empty list is then returned by getDefaultPDFTemplateIds
		// without any profile lookup.
		TemplatesConfig.defPDFTempIDs = defPDFTempIDs;
	}

	public static String getTranslationDefaultSrxBrowseLocation() {
		return TRANSLATION_DEFAULT_SRX_BROWSE_LOCATION;
	}

	public void updateTemplateProperties(ResourceResolver resolver,TemplatesPropertiesDto dto)
			throws RepositoryException, CORChainException, ApplicationException, UUIDExistsException {

		// The title and description are saved before the preview is touched, so a failing preview
		// update leaves the new properties in place.
		updateTemplateJcrContent(resolver.adaptTo(Session.class),dto);
		updateTemplatePreview(dto,resolver);
	}

	public void updateTemplateJcrContent(Session session, TemplatesPropertiesDto dto) throws RepositoryException {

		String templatePath = dto.getTemplatePath();
		String title = dto.getTitle();
		String description = dto.getDescription();
		// The template's node name is excluded from the title check, so a template can keep its
		// own title.
		String templateId = PathUtils.getNodeName(templatePath);

		if (!session.nodeExists(templatePath)) {
			throw new PathNotFoundException("Template with path " + templatePath + " does not exist");
		}
		else if (getCustomTemplatesTitle(session, templateId).contains(title)) {
			throw new ItemExistsException("Template with title " + title + " already exists");
		}

		Node templateNode = session.getNode(templatePath);
		// getNode throws PathNotFoundException if the template has no jcr:content node.
		Node jcrNode = templateNode.getNode(JcrConstants.JCR_CONTENT);
		jcrNode.setProperty(JcrConstants.JCR_TITLE, title);
		// Both properties are set: getPDFTemplates reads the plain "title" property.
		jcrNode.setProperty("title", title);
		jcrNode.setProperty("description", description);

		session.save();

	}

	public void updateTemplatePreview(TemplatesPropertiesDto dto,ResourceResolver resolver) throws RepositoryException, CORChainException, ApplicationException, UUIDExistsException {

		// The old preview is deleted when a new one arrives, so it is replaced, and also when it
		// is deleted on its own. If neither flag is set, nothing changes.
		if(dto.isNewPreviewAdded() || dto.isPreviewDeleted()){
			deletePreview(resolver.adaptTo(Session.class), dto.getTemplatePath());
		}

		if(dto.isNewPreviewAdded()){
			addPreview(resolver, dto.getTemplatePath(), getPreviewImageStream(dto));
		}

	}


	InputStream getPreviewImageStream(TemplatesPropertiesDto dto){
		return dto.getPreviewInputStream();
	}

	void addPreview(ResourceResolver resolver, String templatePath, InputStream previewImageStream) throws CORChainException, ApplicationException, RepositoryException, UUIDExistsException {

		// The preview always goes to a child named preview.jpeg with type image/jpeg, the same
		// name deletePreview removes.
		ImportServletDto importServletDto = new ImportServletDto()
				.setPath(templatePath + "/preview.jpeg")
				.setInputStream(previewImageStream)
				.setMimeType("image/jpeg")
				.setResolver(resolver);

		importServletCreateWrapper(importServletDto);
	}

	void importServletCreateWrapper(ImportServletDto importServletDto) throws CORChainException, ApplicationException, RepositoryException, UUIDExistsException {
		ImportServlet.create(importServletDto);
	}


	private void deletePreview(Session session, String templatePath) throws RepositoryException {

		// Throws if templatePath does not exist. The session is saved even when no preview was
		// present.
		Node templateNode = session.getNode(templatePath);
		if(templateNode.hasNode("preview.jpeg")){
			templateNode.getNode("preview.jpeg").remove();
		}
		session.save();
	}

	public void duplicateTemplate(Session session, String sourceTemplatePath, String templateTitle, Map<String, String> jcrContentOverrides) throws RepositoryException {

		if(!session.nodeExists(sourceTemplatePath)){
			throw new PathNotFoundException("Template with path " + sourceTemplatePath + " does not exist");
		}
		else if(getCustomTemplatesTitle(session, null).contains(templateTitle)){
			throw new ItemExistsException("Template with title " + templateTitle + " already exists");
		}


		// Creates the PDF folder when it is missing, so the copy target's parent exists.
		getOrCreatePdfTemplatesFolder(session, TemplatesConfig.pdfTemplateLocation);

		this.copyService.copy(session, sourceTemplatePath,getTargetPath(templateTitle,session),jcrContentOverrides);
	}

	private List<String> getCustomTemplatesTitle(Session session, String ignoreTemplateId) throws RepositoryException {
		// The titles come only from user PDF templates, and each entry has one because
		// getPDFTemplates falls back to the folder name.
		Map<String, Map<String, String>> templatesMap = this.getAllTemplates(session, DitaTemplates.Type.PDF);

		templatesMap = templatesMap.entrySet().stream()
				.filter(map -> !map.getKey().equals(ignoreTemplateId))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		return templatesMap.values().stream().map(template -> template.get("title")).collect(Collectors.toList());
	}

	// Uses the title as the node name under the PDF location, adding a counter until the path is
	// free. For title Report, if Report and Report0 exist, the result is Report1.
	private String getTargetPath(String templateTitle, Session session) throws RepositoryException {
		String pdfTemplateLocation = TemplatesConfig.pdfTemplateLocation;

		int i = 0;
		String newPath = pdfTemplateLocation + XML.SLASH + templateTitle;
		while (session.nodeExists(newPath)) {
			newPath = pdfTemplateLocation + XML.SLASH + templateTitle + i;
			i++;
		}

		return newPath;
	}

	private Node getOrCreatePdfTemplatesFolder(Session session, String pdfTemplateLocation) throws RepositoryException {
		// Only the last path segment is created, as sling:Folder, and saved at once. A missing
		// parent throws PathNotFoundException.
		if(!session.nodeExists(pdfTemplateLocation)){
			String templatesPath = PathUtils.getNodeParentPath(pdfTemplateLocation);

			if(!session.nodeExists(templatesPath)){
				throw new PathNotFoundException("Templates path " + templatesPath + " does not exist");
			}
			else{
				session.getNode(templatesPath).addNode(PathUtils.getNodeName(pdfTemplateLocation), "sling:Folder");
				session.save();
			}
		}

		return session.getNode(pdfTemplateLocation);
	}

	// The bind and unbind pairs below set and clear the three @Reference fields.
	protected void bindTemplatesMigration(TemplatesMigration templatesMigration) {
		this.templatesMigration = templatesMigration;
	}

	protected void unbindTemplatesMigration(TemplatesMigration templatesMigration) {
		// The field is cleared only when the departing service is the one bound now, so unbinding
		// a replaced instance does not drop its successor.
		if (this.templatesMigration == templatesMigration) {
			this.templatesMigration = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindCopyService(CopyService copyService) {
		this.copyService = copyService;
	}

	protected void unbindCopyService(CopyService copyService) {
		if (this.copyService == copyService) {
			this.copyService = null;
		}
	}

}
