/*
 * Sling servlet that serves version-control and document read/write operations on JCR assets.
 * doGet and doPost each read an "operation" request parameter, run the matching branch, and each
 * branch writes its own status and body. Write operations go through postFile, which calls
 * setData. setData first calls createFirstRevision to keep the pre-edit state, then streams new
 * content, optionally creates a labelled revision, saves, and triggers the DAM update workflow.
 * The OSGi services injected through the bind and unbind methods are shared by all requests.
 * commonUtils is built once in activate. Sessions are switched into workflow-save mode around
 * writes and switched back in finally blocks.
 */
package com.adobe.fmdita.versioncontrol;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.fmdita.ditamaputils.MapTemplateInitialiser;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.revertlogs.FetchLogs;
import com.adobe.fmdita.revertlogs.StoreLogs;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.xmleditor.services.CollectionAssetProvider;
import com.adobe.fmdita.xmleditor.services.GetChildrenService;
import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.text.Text;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.resource.collection.ResourceCollection;
import org.apache.tika.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The registration declares the path and the POST method. doPost dispatches write and bulk-read
 * operations, and doGet handles key, version, listing and log lookups.
 */
@SlingServlet(paths = { "/bin/referencelistener" }, methods = { "POST" }, metatype = false)
public class VersionUtils extends SlingAllMethodsServlet
{
	private static final long serialVersionUID = 2598426539166789515L;
	private static final String ORIGINAL = "original";
	// Request parameter name that both doGet and doPost read to pick a branch. doPost also falls
	// back to the multipart request parameter of the same name.
	public static final String OPERATION = "operation";
	
	// Field names read from each JSON object in the topiclist array, which the checklabelexists
	// and deletelabel branches parse.
	public static final String VERSION = "version";
	public static final String TITLE = "title";
	public static final String LABEL = "label";
	public static final String TOPICLIST = "topiclist";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	// Prolog and map DOCTYPE that createdita puts before the new map element when the requested
	// version is anything other than "1.3".
	private final String DITA12 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"technicalContent/dtd/map.dtd\">\r\n";

    // Prolog that createdita uses when the version parameter equals "1.3" exactly.
    private final String DITA13 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"technicalContent/dtd/map.dtd\">\r\n";
	
	private final String VERSION_COMMENT = "cq:versionComment";
	private final String VERSION_CREATOR = "cq:versionCreator";
	private final String LAST_MODIFIED_BY = "jcr:lastModifiedBy";
	
	
	// Property on jcr:content that holds the checkout owner. restoreVersion reads it before
	// restoring and writes it back afterwards, because a JCR restore replaces the node's
	// properties with those of the frozen version.
	private static final String LOCK_PROPERTY = "cq:drivelock";

	// The image branch of restoreVersion appends the derived rendition path to an asset path. For
	// example, "/content/dam/a.png" becomes
	// "/content/dam/a.png/jcr:content/renditions/original/jcr:content", where lastModified and
	// lastModifiedBy are then updated.
	private static final String JCR_CONTENT_RENDITIONS = "/jcr:content/renditions/";
	
	// path of the original rendition's content node
	private static final String JCR_CONTENT_RENDITION_PATH =  JCR_CONTENT_RENDITIONS + "original" + "/" +  "jcr:content";
	
	// rendition date format
	private static final String JCR_RENDITION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	
	private static final String AEMSITE = "AEMSITE";


	private static final String FORWARD_BRACKETS = "(";

	private static final String REVERSE_BRACKETS = ")";
	
    // Supplies version-history lists and baseline label setting for the getVersionHistory,
    // setlabel, deletelabel and restoreVersion branches.
    @Reference
    VersionAndLabelUtils manageLabelUtils;
	
	// Configuration lookup. Its AUTO_CHECKOUT value controls whether postdita requires the caller
	// to hold the checkout lock.
	@Reference
	XmlEditorConfigService xmleditorutil;

	private static boolean createNewVersionConfig = false;

	private static ConfigManagerUtil cfgMgr;

    
    // Runs the collection search in getCollections and is handed to FetchLogs for revert-log
    // queries.
    @Reference
    QueryBuilder queryBuilder;
    
    // Switches a session or resolver into workflow-save mode. Each update call in this class is
    // paired with a revert call in a finally block, except the resolver update in restoreVersion.
    @Reference
    SessionUtils sessionUtils;
    
	// Filters, converts and permission-decorates child nodes for the loadfiles, loadcollections
	// and loadcollection listings, and expands collection members.
	@Reference
	GetChildrenService getChildrenService;
	
	@Reference
    MapTemplateInitialiser mapTemplateInitialiser;
	
	// Builds the asset manager facade that createdita uses to store the new map file.
	@Reference
	AssetMgrFacadeFactory assetManagerFactory;
	
	// Used only in restoreVersion, to convert baselines to UUID form after fmUuid has been put
	// back on a restored DITA asset.
	@Reference
    BaselineObjectService baselineObjectService;
	
	// Starts the DAM update workflow for a path after postFile, createrevision and restoreVersion
	// have written to it.
	@Reference
    private ReProcessAssetHandler reProcessAssetHandler;
	
	// Not injected. It stays null until activate runs, and postFile needs it to add labels to a
	// new version.
	CommonUtils commonUtils;
	
	@Reference
	Schema2JsonUtil schema2Json;
	
	// Backs isValidDAMResource, which only delegates to it.
	@Reference
	CollectionAssetProvider collectionAssetProvider;
	
	// Configuration key. When it is true, postdita refuses writes from anyone other than the lock
	// owner unless overwrite of checked-out files is allowed.
	private static final String AUTO_CHECKOUT = "xmleditor.autocheckout";

	protected final String TITLE_STR = "FMDITA-TITLE";
    
	// Runs on component activation and creates the CommonUtils instance that postFile uses for
	// labelling.
	@Activate
	public void activate() {
		commonUtils = new CommonUtils();
	}
    
	// Handles read-only operations. An unknown operation falls through every branch and writes
	// nothing. An absent operation makes operation.equals throw, and the outer catch answers 404
	// with a TECHNICAL_ERROR body.
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException, ServletException {
		try {
			// Placeholder content type. Every branch that writes output sets its own content type
			// afterwards.
			response.setContentType(StandardCharsets.UTF_8.toString());
			Session session = request.getResourceResolver().adaptTo(Session.class);
			String operation = request.getParameter(OPERATION);
			String type = request.getParameter("type");

			// A missing type means PATH. Only "UUID", compared case-insensitively, switches
			// readers to UUID conversion.
			if (StringUtils.isBlank(type)) {
				type = "PATH";
			}
			
			if (operation.equals("getkeys")) {
				
				try {
					
					// The root map path arrives URL-encoded. The reference is resolved through the
					// ResourceFactory visitor, which yields a JcrResource or null when nothing
					// exists at the path.
					String path = URLDecoder.decode(request.getParameter("rootmap"), StandardCharsets.UTF_8.toString());
					ResourceFactory rf = ResourceFactory.getInstance(session);
					JcrResource res = (JcrResource)ReferenceFactory.getInstance().getReference(null, path).accept(rf);
					
					if (res == null) {
						logger.error("getkeys: Unable to find rootmap file'{}'", path);
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						response.setContentType("text/plain;charset=utf-8");
						response.getWriter().write("FileNotFound");
					}
					else {
						
						if (type.equalsIgnoreCase("UUID")) {
							// Installs the UUID converter on the resource's reader before
							// MapDocument parses the map, so references are read through UUID
							// conversion.
							res.getDdc_reader().setConverter(UuidConverter.getinstance(session));
						}
						
						MapDocument mapDocument = new MapDocument(res,session);
							
						// The key space maps each key name to its Key object. Gson serialises the
						// whole map as the JSON body.
						Map<String, Key> result = mapDocument.getKeySpace();
						
						Gson gson = new Gson();
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("application/json;charset=utf-8");
						response.getWriter().write(gson.toJson(result));
					}
				}
				catch (Exception e) {
					logger.error("Unable to getkeys", e);
					// 432 is the non-standard status this servlet uses for a failed read
					// operation, with the exception message as the body.
					response.setStatus(432);
					response.getWriter().write(e.getMessage());
				}
			}
			else if (operation.equals("getversion")) {
				
				// Declared outside the try so the finally block can close whichever stream was
				// opened.
				InputStream content = null;
				try {
					String path = request.getParameter("path");
					String version = request.getParameter("version");
					String versionfilepath = request.getParameter("versionpath");
					path = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
					Asset asset = request.getResourceResolver().getResource(path)
							.adaptTo(com.day.cq.dam.api.Asset.class);
					ResourceFactory rf  = ResourceFactory.getInstance(session);
					com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
					JcrResource resource = (JcrResource)ref.accept(rf);
					if (resource == null) {
						throw new ApplicationException("Unable to fetch resource with path "+path);
					}
					// Without a version parameter the current content is streamed. A blank version
					// means the versionpath parameter is used, and a non-blank version is looked
					// up by name among the asset's revisions.
					if (version != null) {
						Collection<Revision> revisions = asset.getRevisions(null);
						Iterator<Revision> iter = revisions.iterator();
						javax.jcr.version.Version v = null;
						javax.jcr.version.Version overrideversion = null;
						if (!StringUtils.isBlank(version)) {
							// Stops at the revision whose version name matches. Each revision
							// passed over is remembered in overrideversion, so if nothing matches
							// it ends up holding the last revision the iterator returned.
							while (iter.hasNext()) {
								Revision rev = iter.next();
								if (rev.getVersion().getName().equals(version)) {
									v = rev.getVersion();
									break;
								}
								overrideversion = rev.getVersion();
							}
						}
						else {
							// versionpath points at a node inside version storage. Its parent is
							// used only when it really is a Version; otherwise v stays null and
							// the current content is served.
							Node nodeParent = session.getNode(versionfilepath).getParent();
							if (nodeParent instanceof javax.jcr.version.Version) {
								v = (javax.jcr.version.Version) session.getNode(versionfilepath).getParent();
							}
							else
								v = null;
						}
						// UUID conversion applies only when the environment runs in UUID mode and
						// the caller asked for the UUID type.
						if(Environment.isUUID() && type.equalsIgnoreCase("UUID")){
							resource.getDdc_reader().setConverter(UuidConverter.getinstance(session));
						}
						
						// In UUID mode the resource reader renders the version. Otherwise
						// PostProcessVersion builds the version stream from the node.
						if (v != null) {
							if(Environment.isUUID()){
								content = resource.readVersionAsStream(v);	
							}else{
								content = PostProcessVersion.getVersion(session.getNode(path), v);
							}
								
						} else if (v == null && version.equals("jcr:rootVersion") && overrideversion != null) {
							if(Environment.isUUID())
								content = resource.readVersionAsStream(overrideversion);
							else
								content = PostProcessVersion.getVersion(session.getNode(path), overrideversion);
						} else {
							content = resource.readResourceAsStream();
						}
					} else {
						content = resource.readResourceAsStream();
					}
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/plain;charset=utf-8");
					ServletOutputStream output = response.getOutputStream();
					// Copies in 10 KB chunks until read returns 0 or -1.
					byte[] buffer = new byte[10240];
					int length;
					while ((length = content.read(buffer)) > 0) {
						
						output.write(buffer, 0, length);
					}
				} catch (Exception e) {
					response.setStatus(432);
					response.getWriter().write(e.getMessage());
				} finally {
					if (content != null)
						content.close();
				}
			} 
			else if ("getcurrentversion".equals(operation)) {
				// Returns the label of the first revision the asset lists, or the literal
				// "jcr:rootVersion" when it has none. The path is used as given, without URL
				// decoding.
				try {
					String path = request.getParameter("path");
					Asset asset = request.getResourceResolver().getResource(path)
							.adaptTo(com.day.cq.dam.api.Asset.class);
					Collection<com.day.cq.dam.api.Revision> revisions = asset.getRevisions(null);
					Iterator<com.day.cq.dam.api.Revision> iter = revisions.iterator();
					com.day.cq.dam.api.Revision v = null;
					if (iter.hasNext())
						v = iter.next();
					String version = null;
					if (v != null)
						version = v.getLabel();
					else
						version = "jcr:rootVersion";
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/plain;charset=utf-8");
					response.getWriter().write(version);
				} catch (Exception e) {
					response.setStatus(432);
					response.getWriter().write(e.getMessage());
				}
			} else if ("baseVersion".equals(operation)) {
				// Answers {"versionName": base version name} for the source node. A
				// non-versionable node only logs a warning and writes no body. The finally block
				// logs out the request's session, so nothing after this branch may use it.
				String sourcePath = "";
				try {
					sourcePath = URLDecoder.decode(request.getParameter("source"), StandardCharsets.UTF_8.toString());
					javax.jcr.version.VersionManager versionMgr = session.getWorkspace().getVersionManager();
					Version baseVersion = versionMgr.getBaseVersion(sourcePath);
					String versionName = baseVersion.getName();
					response.setContentType("application/json;charset=utf-8");
					response.setStatus(HttpServletResponse.SC_OK);
					Map<String, Object> metadata = new HashMap<>();
					metadata.put("versionName", versionName);
					Gson gson = new Gson();
					String metadatajson = gson.toJson(metadata);
					response.getWriter().println(metadatajson);
				} catch (UnsupportedRepositoryOperationException e) {
					logger.debug("Unable to get version details", e);
					logger.warn("Unable to get version details since the node is not versionable {}",e.getMessage());
				} catch (RepositoryException e) {
					logger.error("Error in getting base version", e);
				} finally {
					if (session != null)
						session.logout();

				}
			} else if ("getVersionHistory".equals(operation)) {
				try {
					String path = request.getParameter("path");
					// addCurrent defaults to false when the parameter is absent. Any other value
					// goes through Boolean.valueOf, so only "true" in any case means true.
					Boolean addCurrent = request.getParameter("addCurrent") == null ? false : Boolean.valueOf(request.getParameter("addCurrent"));
					List<Map<String, Object>> versionHistoryData = 
							manageLabelUtils.getVersionHistory(session, path, addCurrent);
					Map<String, Object> metadata = new HashMap<>();
				
					metadata.put("versionHistoryData", versionHistoryData);
					
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					Gson gson = new Gson();
					String metadatajson = gson.toJson(metadata);
					response.getWriter().println(metadatajson);
				} catch (Exception ex) {
					logger.error("Error in getting version history", ex);
				}
			} else if ("loadfiles".equalsIgnoreCase(operation)) {
				// A blank node-type keeps children that isValidAsset accepts. Otherwise a child
				// must match the requested node type.
				String folderPath = request.getParameter("path");
				String nodeType = request.getParameter("node-type");
				try {
					Node folder = session.getNode(folderPath);
					NodeIterator nodes = folder.getNodes();
					List<Map<String, Object>> res = new ArrayList<>();
					while (nodes.hasNext()) {
						Node child = nodes.nextNode();
						// If the filter check throws, the error is logged and the child is still
						// passed on to the conversion step below.
						try {
							if ((StringUtils.isBlank(nodeType) && getChildrenService.isValidAsset(child))
									|| (!StringUtils.isBlank(nodeType) && getChildrenService.isValidNodeType(child, nodeType))) {
								// valid dita filtered nodes
							} else {
								// invalid filtered nodes
								continue;
							}
						} catch (RepositoryException e) {
							logger.error("Error : ", e);
						}
						try {
							// The value map is built first, and the delete and duplicate
							// permission calls then add their entries to that same map before it
							// is collected.
							Map<String, Object> values = getChildrenService.convertNodeToValueMap(child, request.getResourceResolver(), nodeType, true);
							getChildrenService.addDeletePermission(values, request.getResourceResolver());
							getChildrenService.addDuplicatePermission(values, request.getResourceResolver());
							res.add(values);
						} catch (RepositoryException e) {
							logger.error("Error: ", e);
						}
					}
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(new Gson().toJson(res));
				} catch (RepositoryException e) {
					logger.error("Error: ", e);
					// A folder path that cannot be read is answered with 400 through sendError.
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				}
			} else if ("loadcollections".equalsIgnoreCase(operation)) {
				ResourceResolver resolver = request.getResourceResolver();
				// getCollections has already applied the collection search and the lightbox
				// filtering. Here each hit is only converted to a value map, and nodes that fail
				// are skipped.
				List<Resource> colls = getCollections(resolver);
				
				Iterator<Resource> it = colls.iterator();
				List<Map<String, Object>> list = new ArrayList<>();
				while (it.hasNext()) {
					Resource res = it.next();
					Node node = res.adaptTo(Node.class);
					if (node != null) {
						try {
							Map<String, Object> map = getChildrenService.convertNodeToValueMap(node, resolver, null, true);
							list.add(map);
						} catch (RepositoryException e) {
							logger.error("Error in processing collection items: ", e);
						}
					}
				}
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().println(new Gson().toJson(list));
				
			} else if ("loadcollection".equalsIgnoreCase(operation)) {
				ResourceResolver resolver = request.getResourceResolver();
				String collectionPath = request.getParameter("path");
				// getCollection returns an empty list for an unknown or non-collection path, so
				// this branch then answers "[]".
				List<Resource> coll = getCollection(collectionPath, resolver);
				Iterator<Resource> it = coll.iterator();
				List<Map<String, Object>> list = new ArrayList<>();
				while (it.hasNext()) {
					Resource res = it.next();
					Node node = res.adaptTo(Node.class);
					if (node != null) {
						try {
							Map<String, Object> map = getChildrenService.convertNodeToValueMap(node, resolver, null, true);
							list.add(map);
						} catch (RepositoryException e) {
							logger.error("Error in processing collection items: ", e);
						}
					}
				}
				response.setContentType("application/json;charset=utf-8");
				response.getWriter().println(new Gson().toJson(list));
			} else if ("fetchRevertLogs".equalsIgnoreCase(operation)) {
				try {
					Gson gson = new Gson();
					String filePath = request.getParameter("filePath");
					// Paging defaults are offset 0, nodesCount 30 and order 0, with no reference
					// date. A non-numeric value makes parseInt throw, and the catch answers 400.
					int offset = request.getParameterMap().containsKey("offset") ? Integer.parseInt(request.getParameter("offset")) : 0;
		            int nodesCount = request.getParameterMap().containsKey("nodesCount") ? Integer.parseInt(request.getParameter("nodesCount")) : 30;
		            int order = request.getParameterMap().containsKey("order") ? Integer.parseInt(request.getParameter("order")) : 0;
		            String referenceDateStr = request.getParameterMap().containsKey("referenceDate") ? request.getParameter("referenceDate") : null;
					Map<String, Object> resultMap = FetchLogs.fetch(session, filePath, queryBuilder, offset, nodesCount, order, referenceDateStr);

					response.setContentType("application/json;charset=utf-8");
					response.getOutputStream().println(gson.toJson(resultMap));
					response.getOutputStream().flush();
					response.setStatus(HttpServletResponse.SC_OK);
				} catch (Exception ex) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
					logger.warn("Error: {}", error, ex);
					ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
				}
			} else if ("getchildren".equalsIgnoreCase(operation)) {
				// Lists direct children. Folders (sling:Folder or nt:folder) appear as
				// assets/folder with a name only, dam:Asset nodes appear as assets/asset with lock
				// details, and every other node is skipped.
				String path = request.getParameter("path");
				try {
					Node node = session.getNode(path);
					NodeIterator nodeItr = node.getNodes();
					JSONObject mainObj = new JSONObject();
					JSONArray array = new JSONArray();
					while (nodeItr.hasNext()) {
						Node cNode = nodeItr.nextNode();
						JSONObject entityObj = new JSONObject();
						if (cNode.isNodeType("sling:Folder")
								|| cNode.isNodeType("nt:folder")) {
							entityObj.put("class", "assets/folder");
							entityObj.put("properties", new JSONObject().put("name", cNode.getName()));
							array.put(entityObj);
						}
						else if (cNode.isNodeType("dam:Asset")) {
							String nodePath = cNode.getPath();
							entityObj.put("class", "assets/asset");
							JSONObject propObj = new JSONObject();
							Node jcrNode = cNode.getNode("jcr:content");
							// Checkout is shown by the presence of cq:drivelock on jcr:content.
							// Its value is reported as the owner, or "" when the asset is not
							// checked out.
							Boolean isCheckedOut = jcrNode.hasProperty("cq:drivelock");
							String uuid=UuidUtils.getUUID(nodePath, session);
							// The reported uuid carries the file extension. For example, UUID u
							// for "/content/dam/t/a.dita" becomes "u.dita".
							uuid=uuid+"."+FilenameUtils.getExtension(nodePath);
							propObj.put("name", cNode.getName());
							propObj.put("ischeckedout", isCheckedOut);
							propObj.put("owner", isCheckedOut?jcrNode.getProperty("cq:drivelock").getValue().toString():"");
							propObj.put("uuid", uuid);
							entityObj.put("properties", propObj);
							
							
							array.put(entityObj);
						} else {
							continue;
						}
					}
					mainObj.put("entities", array);
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().println(mainObj);
				} catch (Exception ex) {
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
					logger.warn("Error: {}", error, ex);
					ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
				}
			}
		} catch (Exception e) {
			// Anything not caught inside a branch, including a missing operation, ends here as 404
			// with a TECHNICAL_ERROR JSON body.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			logger.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
		}

	}
	
	// Builds a relative-age string. Whole years, months and days come from Period.between on local
	// dates in the system zone. Hours, minutes and seconds are differences of clock fields only,
	// so they decide the result only when the dates are equal. The first positive unit wins, with
	// the singular form for 1. For example, a version created yesterday at 23:00 and read at 01:00
	// gives "1 day", and one created in the same second gives "0 seconds".
	private String getTimeElapsed(Calendar createdDate) {
		
		
		//calendar for current time
		Calendar today = Calendar.getInstance();
		
		Instant instant = createdDate.toInstant();
		ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
		
		LocalDate versionDate = zonedDateTime.toLocalDate();
		LocalDate todayDate = LocalDate.now();
		Period timeElapsed = Period.between(versionDate, todayDate);
		int yeardiff = timeElapsed.getYears();
		int monthdiff = timeElapsed.getMonths();
		int daysdiff = timeElapsed.getDays();
		int hrsdiff = today.get(Calendar.HOUR_OF_DAY)-createdDate.get(Calendar.HOUR_OF_DAY);
		int mindiff = today.get(Calendar.MINUTE)-createdDate.get(Calendar.MINUTE);
		int secdiff = today.get(Calendar.SECOND)-createdDate.get(Calendar.SECOND);
		
		if(yeardiff>0) {
			return yeardiff ==1 ? Integer.toString(yeardiff).concat(" year"): Integer.toString(yeardiff).concat(" years"); 
		}
		else if(monthdiff>0) {
			return monthdiff ==1 ? Integer.toString(monthdiff).concat(" month"): Integer.toString(monthdiff).concat(" months"); 
		}
		else if(daysdiff>0) {
			return daysdiff ==1 ? Integer.toString(daysdiff).concat(" day"): Integer.toString(daysdiff).concat(" days"); 
		}
		else if(hrsdiff>0) {
			return hrsdiff ==1 ? Integer.toString(hrsdiff).concat(" hour"): Integer.toString(hrsdiff).concat(" hours"); 
		}
		else if(mindiff>0) {
			return mindiff ==1 ? Integer.toString(mindiff).concat(" minute"): Integer.toString(mindiff).concat(" minutes"); 
		}
		else {
			return secdiff ==1 ? Integer.toString(secdiff).concat(" second"): Integer.toString(secdiff).concat(" seconds"); 
		}
		
	}

	// Before the first overwrite of an asset that has no revisions yet, captures its current
	// content as a revision. jcr:content carrying fmdita-newfile skips this step.
	private void createFirstRevision(String path, String label, Resource res, Session session) throws Exception {
		PropertiesUtil.toBoolean(xmleditorutil.getConfig(AUTO_CHECKOUT), false);
		if (label == null) {
			label = "";
		}
		path = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
		javax.jcr.lock.LockManager lockManager = session.getWorkspace().getLockManager();
		Asset asset = res.adaptTo(Asset.class);
		// check to see if the versions list is empty
		Boolean isRootVersion = true;
		try {
			// Any revision at all means history already exists. A failure while listing is treated
			// as no history.
			Collection<Revision> versions = asset.getRevisions(null);
			Iterator<Revision> revIter = versions.iterator();
			if (revIter.hasNext()) {
				isRootVersion = false;
			}
			
		}
		catch (Exception e) {
			isRootVersion = true;
		}
		
		if (isRootVersion 
				&& !session.getNode(path + "/" + JcrConstants.JCR_CONTENT).hasProperty("fmdita-newfile")) {
			
			Revision revision = null;
			// A locked node is unlocked for the revision and then re-locked as a deep, open-scoped
			// lock owned by the session user with the longest timeout hint. The lock therefore
			// survives, but its original owner info and scope are not kept.
			if (lockManager.isLocked(path)) {
				lockManager.unlock(path);
				revision = asset.createRevision("", "");
				lockManager.lock(path, true, false, Long.MAX_VALUE, session.getUserID());
			}
			else {
				revision = asset.createRevision("", "");
			}
			Version ver = revision.getVersion();
			String verName = ver.getName();
			String addedlabel = revision.getLabel();
			// With no label requested, the automatic label that contains the version name is
			// removed. For example, a new version "1.0" labelled "1.0" loses that label.
			if (label.isEmpty() && addedlabel.contains(verName)) {
				VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
				versionHistory.removeVersionLabel(verName);
			}
		}
		
	}

	// Converts the string to a UTF-8 stream and delegates. Any failure is wrapped in
	// ApplicationException.
	private void setData(String data, String path, String label, Resource res, Session session)
			throws ApplicationException {
		try {
			setData(IOUtils.toInputStream(data, StandardCharsets.UTF_8.toString()), path, label, res, session);
		} catch (Exception e) {
			throw new ApplicationException("Failed to setdata " + e.getMessage(), e);
		}

	}

	// createFirstRevision must run before the write so the pre-edit content is versioned. A null
	// stream still goes through revision creation but writes nothing.
	private void setData(InputStream data, String path, String label, Resource res, Session session)
			throws ApplicationException {
		try {
			createFirstRevision(path, label, res, session);
			ResourceFactory rf  = ResourceFactory.getInstance(session);
			com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
			JcrResource resource = (JcrResource)ref.accept(rf);
			// The same path is resolved again as a JcrResource, because writes go through its
			// writer rather than through the Sling resource passed in.
			if (resource == null) {
				throw new ApplicationException("Unable to fetch resource with path "+path); 
			}
			
			if (data != null) {
				resource.writeStreamToResource(data);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to set data " + e.getMessage(), e);
		}
	}
	
	// Returns "" when there is no owner or the lookup throws, so callers cannot tell a failed
	// lookup from an unlocked file.
	public String getLockOwner(String path, Session session){
		String lockOwner ="";
		try {
			lockOwner =VersionControl.getLockOwner(path, session);
		} catch (RepositoryException e) {
			logger.warn("Error in getLockOwner()");
			lockOwner ="";
		}
		return lockOwner;
	}
	// Compares user IDs case-insensitively. An empty owner never matches a non-empty user ID.
	public boolean isCurrentUserIsTheLockOwner(String path, Session session){
		String lockOwner = getLockOwner(path,session);
		String currentUser = session.getUserID();
		logger.debug("path {}, lockowner is {} and current user is {}.",path,lockOwner,currentUser);
		return currentUser.equalsIgnoreCase(lockOwner);
	}

	// Shared write path for postdita (isPostDita true) and postfile. It checks the extension and
	// lock rules, writes the editor text or the uploaded file, optionally versions, labels and
	// resets the document state, then saves. The finally block restores session modes and triggers
	// the DAM update even after an early return.
	public void postFile(SlingHttpServletRequest request, SlingHttpServletResponse response, Session session,
			boolean isPostDita) throws Exception {
		ResourceResolver resolver = request.getResourceResolver();
		String path = "";
		try {
			
			sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
			sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
			
			path = request.getParameter("path");
			String label = request.getParameter("label");
			String comment = request.getParameter("comment");
			String createVersion = request.getParameter("createrev");

			String moveLabels = request.getParameter("movelabels");
			RequestParameter dataparam = request.getRequestParameter("editorData");
			path = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
			String extension = FilenameUtils.getExtension(path).toLowerCase();
			
			// DITA extensions, compared in lower case, may only be written through postdita.
			// postfile answers 403 for them.
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension) && !isPostDita) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.setContentType("text/plain;charset=utf-8");
				response.getWriter().print("incorrect api to post dita file. this is only for non dita assets");
				return;
			}

			com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
			if (ref == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				response.getWriter().write("Failed to create version. Bad path.");
				logger.error("Invalid Path parameter in postdita request.");
				return;
			}

			PathConverter pc = PathConverter.getinstance(session);

			// PathConverter turns the reference, which may be a UUID form, into a repository path.
			// Every later step, including lock checks and the final workflow trigger, uses this
			// converted path.
			path = ref.accept(pc).getResourcePath();

			Resource res = resolver.getResource(path);
			
			if (isPostDita) {

				boolean editCheckoutConfig = PropertiesUtil
					.toBoolean(xmleditorutil.getConfig(AUTO_CHECKOUT), false);
			
				// With auto-checkout on, a caller who is not the lock owner gets 403 unless import
				// settings allow overwriting checked-out files. In that case the file is unlocked
				// and the write proceeds.
				if (editCheckoutConfig && !isCurrentUserIsTheLockOwner(path, session)) {

					if (!ImportServletUtils.getInstance().canCheckedFileBeOverwritten()) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						response.setContentType("text/plain;charset=utf-8");
						response.getWriter()
							.print("".equals(getLockOwner(path, session)) ? "Please checkout file to edit."
								: "File is checked-out by someone else");
					return;
					}
					logger.warn("checked out file can be written");
					ImportServletUtils.getInstance().unlockFile(session, path, resolver);
				}
			} else {

				logger.debug("unlock file for non dita assets");
				// Non-DITA assets are unlocked only when the caller holds the lock. A file locked
				// by someone else is left locked and the write still proceeds.
				if (ImportServletUtils.getInstance().isCurrentFileLocked(path, session, false) && isCurrentUserIsTheLockOwner(path, session)){

					ImportServletUtils.getInstance().unlockFile(session, path, resolver);
				}
			}
			// Editor text in editorData takes priority over an uploaded "file" part. If neither is
			// present, nothing is written and createFirstRevision is not called.
			String data = null;
			if (dataparam == null) {
				RequestParameter reqParam = request.getRequestParameter("file");
				if (reqParam != null) {
					InputStream in = reqParam.getInputStream(); // For uploading assets				
					setData(in, path, label, res, session);
					in.close();
				}
			} else {
				data = dataparam.getString(StandardCharsets.UTF_8.toString());
				setData(data, path, label, res, session);
			}
			// The revision is created with an empty label. Labels, if given, are attached
			// afterwards with the moveLabels setting. A failure answers 400 and returns before
			// session.save, while the finally block still runs.
			if ((createVersion != null) && createVersion.equalsIgnoreCase("true")) {
				try {
					
						logger.debug(" create version on upload is off moving to defalt behavior");
						CommonUtils.createRevision(path, "", comment, res, session);
						if (!StringUtils.isEmpty(label)) {
							commonUtils.addLabelsToVersion(session, path, label, moveLabels);
						}
				} 
				catch (Exception ex) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.getWriter().write("Failed to create version. " + ex.getMessage());
					
					logger.error("Failed to create version for {}. error : {}", path, ex.getMessage());
					logger.debug("Failed to create version for " + path, ex);
					return;
				}
				// Runs only after a successful revision. It moves a document in its profile's end
				// state back to the start state.
				setDocState(session, path);
			}
			
			// When the create-version-on-update configuration is on, a flag is set on the node so
			// the asset update triggered by this save does not create a second version.
			if(ImportServletUtils.getInstance().getValueOfCreateVersionConfig()){
				logger.debug(" since simple save also triggeres dam asset update and in that overwrite and we do not want a extra version");
				ImportServletUtils.getInstance().addSkipVersionCreationFlagOnNode(path, session);
			}
			
			// One save persists the written content, the revision-related changes and the skip
			// flag together.
			session.save();
			
			// After a new version, the translation-source properties srcLang and srcVersion are
			// cleared from jcr:content/metadata and saved separately. A failure here is only
			// logged and does not change the 200 response.
			if ("true".equalsIgnoreCase(createVersion)) {
				try {
					
					Node metadataNode = res.adaptTo(Node.class).getNode("jcr:content/metadata");
					if (metadataNode.hasProperty("srcLang")) {
						metadataNode.getProperty("srcLang").remove();
					}
					if (metadataNode.hasProperty("srcVersion")) {
						metadataNode.getProperty("srcVersion").remove();
					}
					session.save();
				}
				catch (Exception e) {
					logger.error("Error in removing translation-source properties", e);
				}
				
			}
			
			response.setContentType("text/plain;charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().write("200");

		} finally {

			// Resolver and session modes are reverted before the workflow is triggered. The
			// trigger runs whenever a path was read, including after the 403 and 400 early
			// returns.
			sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resolver);
			sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
			
			logger.debug("triggering dam asset update");
			if (!StringUtils.isBlank(path)) {
				logger.debug("triggering dam asset update for path {} ", path);
				reProcessAssetHandler.triggerDamUpdateWorkflow(session, path);
			}
		}
	}

	// Resets the document state after a new version. For example, with profile start "Draft" and
	// end "Published", a document in "Published" returns to "Draft", and any other state is left
	// alone. Failures are logged and never reach the caller.
	void setDocState(Session session, String path) {
		try {
			
			Profile p = getProfileByPath(path, session);
			String startState = p.start;
			String endState = p.end;
			String state = DocumentStateUtil.getDocState(path, session);
			
			if (state.equals(endState)) {
				ProfileService.setdocstates(new String [] {path}, startState, session);
			}
		}
		catch (Exception e) {
			logger.error("Unable to process docstate change during version creation for path {}, error : {}", path, e.getMessage());
		}
		
	}

	// Package-private wrapper around the static profile lookup, so tests can replace it.
	@VisibleForTesting
	Profile getProfileByPath(String path, Session session)
		throws RepositoryException {
		return ProfileService.getProfileByPath(path, session);
	}
	

	// Handles operations that read, write, version and label documents.
	// DxmlResourceNotFoundException maps to 404, and any other exception maps to 400 with a
	// TECHNICAL_ERROR body.
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		try {
			response.setContentType(StandardCharsets.UTF_8.toString());
			Session session = request.getResourceResolver().adaptTo(Session.class);
			String operation = request.getParameter(OPERATION);
			// In multipart requests the operation may only be available as a request parameter, so
			// the value is read again from there.
			if (operation == null && request.getRequestParameter(OPERATION) != null) {
				operation = request.getRequestParameter(OPERATION).getString();
			}

			
			if ("getdita".equals(operation)) {

				String path = request.getParameter("path");
				String type = request.getParameter("type");
				path = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
				if (StringUtils.isBlank(type)) {
					type = "PATH";
				}

				type = URLDecoder.decode(type, StandardCharsets.UTF_8.toString());
				
				InputStream input = null;
				
				ResourceFactory rf = ResourceFactory.getInstance(session);
				
				com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
				
				// The validation handler collects parse errors while the DITA reader runs. If it
				// reports the document invalid, the reader output is thrown away and the raw node
				// content is served instead.
				ValidateHandler handler = new ValidateHandler(true,true, false);
				JcrResource res = (JcrResource)ref.accept(rf);
				if (FileUtils.isDitaAsset(path)) {
					if (res != null && res.getDdc_reader()!=null) {
						res.getDdc_reader().setErrorHandler(handler);
					}
					
					// Paths under the translation output folder skip both converting readers and
					// always get the raw content read further down.
					if (type.equalsIgnoreCase("PATH") && !path.startsWith("/content/dam/projects/translation_output")) {
						// do nothing read the resource as it is
						if (res == null) {
							throw new ApplicationException("Unable to fetch resource with path "+path); 
						}
						
						try {
							input = res.readResourceAsStream();
						}
						catch (Exception e) {
							logger.warn("Unable to read resource as stream {}, error : {}",path, e.getMessage());
						}
					}
					else if (type.startsWith("UUID") && !path.startsWith("/content/dam/projects/translation_output")) {
						if (res == null) {
							throw new DxmlResourceNotFoundException("Unable to fetch resource with path "+path); 
						}
						res.getDdc_reader().setConverter(UuidConverter.getinstance(session));
						
						try {
							input = res.readResourceAsStream();
						}
						catch (Exception e) {
							logger.warn("Unable to read resource as stream {},error : {}", path, e.getMessage());
						}
						
					}
				}
				if (!handler.valid()) {
					logger.warn("Validation failed for path {} while GET DITA api, falling back to rendition binary", path);
					input = null;
				}
				
				// Non-DITA assets, translation output, invalid documents and failed reads all end
				// here and read the node's binary through JcrInputStreamReader.
				if (input == null) {
					Node node = ref.getNode(session);
					input = new JcrInputStreamReader(node).read();
				}
				
				// Velocity files are re-parsed with the parser of the path's profile schema.
				// getVelocityXML returns "" on failure, so the body is then empty.
				if (FileUtils.isVelocityFile(path)) {
					String html = getVelocityXML(path, input, session);
					input = IOUtils.toInputStream(html);
				}
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/plain;charset=utf-8");
				try {
					ServletOutputStream output = response.getOutputStream();
					byte[] buffer = new byte[10240];
					int length = 0;
					while ((length = input.read(buffer)) > 0) {
						output.write(buffer, 0, length);
					}
				}
				finally {
					if (input != null) {
						input.close();
					}
				}
				
			} else if ("postdita".equals(operation)) {

				postFile(request, response, session, true);

			} else if ("postfile".equals(operation)) {

				postFile(request, response, session, false);

			} else if ("convert-uuid-path".equals(operation)) {

				// The paths parameter is split on '|' and blank entries are skipped. Each path
				// maps to its converted resource path, or to "" when conversion finds nothing. For
				// example, "a|b" gives {"a":"…","b":"…"}.
				String[] paths = request.getParameter("paths").split("\\|");
				Map<String, String> mapper = new HashMap<>();
				String type = request.getParameter("type");
				if (StringUtils.isBlank(type)) {
					type = "PATH";
				}
				ReferenceVisitor<com.adobe.fmdita.uuid.Reference> visitor = null;
				// UUID selects conversion to UUID form and PATH selects conversion to repository
				// paths. A missing type means PATH.
				switch (type) {
					case"UUID": 
						visitor = UuidConverter.getinstance(session);
						break;
					case "PATH":
						visitor = PathConverter.getinstance(session);
						break;
				}
				for (String path : paths) {
					if (StringUtils.isBlank(path)) {
						continue;
					}
					com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, path);
					ref = ref.accept(visitor);
					if (ref != null) {
						mapper.put(path, ref.getResourcePath());
					} else {
						mapper.put(path, "");
					}
				}
				response.setStatus(HttpServletResponse.SC_OK);
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write((new Gson()).toJson(mapper));

			} else if ("createrevision".equals(operation)) {

				// Paths are split on '|' and used without URL decoding. Each path gets its own
				// workflow-mode window, revision, document-state reset, DAM trigger and save.
				String paths = request.getParameter("paths");
				String label = request.getParameter("label");
				String comment = request.getParameter("comment");
				Boolean error = false;
				for (String path : paths.split("\\|")) {
					Resource res = request.getResourceResolver().getResource(path);
					try {
						sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
						sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(request.getResourceResolver());
						
						CommonUtils.createRevision(path, label, comment, res, session);
						
						setDocState(session, path);
						
						
					} catch (Exception ex) {
						error = true;
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						response.getWriter().write("Failed to create version for" + path);
						if (logger.isDebugEnabled()) {
							logger.debug("Failed to create version from web editor : " + path,ex);
						}
					} finally {
						sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(request.getResourceResolver());
						sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
						logger.debug("triggering dam asset update");
						if (!StringUtils.isBlank(path)) {
							logger.debug("triggering dam asset update for path {} ", path);
							reProcessAssetHandler.triggerDamUpdateWorkflow(session, path);
						}
					}
					session.save();
				}
				if (!error) {
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().write("200");
				}

			} else if ("gettitle".equals(operation)) {
				try {
					String pathParam = request.getParameter("path");
					String refsParam = request.getParameter("ref");
					String path = pathParam != null ? URLDecoder.decode(pathParam, StandardCharsets.UTF_8.toString()) : null;
					// The ref parameter is required. Each '|' separated entry is URL-decoded and
					// resolved against the decoded path parameter when one is given. Entries that
					// fail become "" and are filtered out.
					List<String> refsList = Arrays.asList(refsParam.split("\\|"));
					// handle relative here again
					refsList = refsList.stream().map(ref -> {
						try {
						ref = URLDecoder.decode(ref, StandardCharsets.UTF_8.toString());
						if (path != null) {
							ref = PathUtils.getAbsolutePath(path,ref);
						}
						}
						catch (Exception e) {
							logger.error("Error in getting title for path {} {}",ref, e.getMessage());
							ref = "";
						}
						return ref;
					})
					.filter(ref -> !StringUtils.isEmpty(ref))
					.collect(Collectors.toList());

					Map<String, String> pathTitleMap = new HashMap<>();

					// Built with an empty map. It is used only for maps whose jcr:content sets
					// fmditaDynamicTitle to true.
					DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(new HashMap<>());

					for (String ref : refsList) {
						try {
							Resource asset = request.getResourceResolver().getResource(ref);
							// The asset's title is the default. A map with a dynamic title uses
							// the resolver's title instead, and a blank title falls back to the
							// node name.
							String title = com.day.cq.dam.commons.util.UIHelper.getTitle(asset);
							//fetching jcr node for getting comparing dyamic title - true or false
							Node jcrContentNode =  session.nodeExists(ref + "/" + JcrConstants.JCR_CONTENT)
								? session.getNode(ref + "/" + JcrConstants.JCR_CONTENT) : null;
							// special handling for ditamaps
							if ( jcrContentNode != null
								&& jcrContentNode.hasProperty("fmditaDynamicTitle")
								&& jcrContentNode.getProperty("fmditaDynamicTitle").getBoolean()) {
								title = dynamicTitleResolver.getTitle(ref, session);
							} 
							if (StringUtils.isNotBlank(title)) {
								pathTitleMap.put(ref, title);
							} else {
								pathTitleMap.put(ref, Text.getName(asset.getPath()));
							}
						} catch (Exception e) {
							logger.error("Error in getting title for path {} {}", ref, e.getMessage());
						}
					}

					// sending single title as simple string
					String resp;
					// A raw ref without '|' is answered as plain text: the title, or "" when that
					// path failed. Otherwise the answer is a JSON object from path to title. If no
					// ref survives filtering, get(0) throws and the catch writes an empty body.
					if (refsParam.indexOf('|') == -1) {
						String title = pathTitleMap.get(refsList.get(0));
						resp = title != null ? title : "";
						response.setContentType("text/plain; charset=UTF-8");
						response.setHeader("X-Content-Type-Options", "nosniff");
					} else {
						resp = (new Gson()).toJson(pathTitleMap);
						response.setContentType("application/json; charset=UTF-8");
					}
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().write(resp);
				} catch (Exception e) {
					// Errors produce an empty body with the default status.
					logger.error(e.getMessage());
					response.getWriter().write("");
				}
			}
			else if("gettitles".equals(operation)) {
				try {	
					// resolveTitles is a JSON array of objects with parentMap and href. The output
					// array has one entry per input, in the same order.
					String titlesParam = request.getParameter("resolveTitles");
					String subop = request.getParameter("subop");
					String rootMap = request.getParameter("rootMap");
					rootMap = rootMap != null ? URLDecoder.decode(rootMap, StandardCharsets.UTF_8.toString()) : rootMap;
					DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(rootMap);
					Boolean appendUUID = false;
					// Only the mapDashboardTopicsTab subop switches entries from plain title
					// strings to objects holding title and uuid.
					if(StringUtils.isNotEmpty(subop) && subop.equals("mapDashboardTopicsTab")) {
						appendUUID = true;
					}
					
					JSONArray arr = new JSONArray(titlesParam);
					JSONArray res = new JSONArray();
					
					for(int i=0; i<arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						String pathParam = obj.getString("parentMap");
						String refsParam = obj.getString("href");
						String ref = (String) refsParam;
						// Default entry kept when a step below fails, so the output stays
						// index-aligned with the input: "" or {"title":"","uuid":""}.
						Object tuple = appendUUID ? new JSONObject() {{put("title", ""); put("uuid", "");}} : "";
						String path = pathParam != null ? URLDecoder.decode(pathParam, StandardCharsets.UTF_8.toString()) : null;
						
						// The href is decoded twice, so double-encoded input is fully unescaped.
						// For example, "%2520" becomes "%20" and then a space.
						ref = URLDecoder.decode(ref, StandardCharsets.UTF_8.toString());
						try {
							ref = URLDecoder.decode(ref, StandardCharsets.UTF_8.toString());
							if (path != null) {
								ref = PathUtils.getAbsolutePath(path,ref);
								
							}
							if(!StringUtils.isEmpty(ref)) {
								Resource asset = request.getResourceResolver().getResource(ref);
								String title = com.day.cq.dam.commons.util.UIHelper.getTitle(asset);
								tuple = title;
								// A missing jcr:content throws after tuple already holds the plain
								// title, so that entry stays a string even in the UUID object
								// mode.
								Node jcrNode = session.getNode(ref + "/" + JcrConstants.JCR_CONTENT);
								// special handling for ditamaps
								if(rootMap != null && jcrNode.hasProperty("fmditaDynamicTitle")
										&& jcrNode.getProperty("fmditaDynamicTitle").getBoolean()) {
									tuple = dynamicTitleResolver.getTitle(ref, session);
								}
								if (StringUtils.isBlank((String)tuple)) {
									tuple = Text.getName(asset.getPath());
								}
								
								if(appendUUID) {
									JSONObject tupleObj = new JSONObject();
									tupleObj.put("title",tuple);
									// The uuid field is filled only when the environment runs in
									// UUID mode; otherwise it is "".
									if (Environment.isUUID()) {
										tupleObj.put("uuid",UuidUtils.getUUID(ref, session));
									}else {
										tupleObj.put("uuid","");
									}
									tuple = tupleObj;
								}
							}
						}
						catch (Exception e) {
							logger.error("Error in getting title for path " + ref , e);
						}
						
						res.put(tuple);
					}
					
					response.setContentType("application/json; charset=UTF-8");
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().write(res.toString());

				}catch (Exception e) {
					// Failure to parse resolveTitles, or to decode rootMap or an entry's
					// parentMap, answers 404 with the message.
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					logger.error("Unable to get titles due to ", e);
					response.getWriter().write("Unable to get titles due to "+ e.getMessage());
				}
			}else if ("createdita".equals(operation)) {
				
				String path = request.getParameter("path");
				path = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
				String name = request.getParameter("name");
				
				// Adds ".ditamap" unless the name already ends with "ditamap". For example,
				// "guide" becomes "guide.ditamap", while "myditamap" is kept as it is.
				if (!name.endsWith("ditamap")) {
					name += ".ditamap";
				}
				
				String title = request.getParameter("title"); 
				
				String version = request.getParameter("version");
				
				// The version parameter is required; a null value throws and doPost answers 400.
				if (version.equals("1.3")) {
					version = DITA13;
				}
				else {
					version = DITA12;
				}
				
				// The title is XML-escaped into the map's title attribute, so a title such as A&B
				// is stored as A&amp;B.
				String input = version + "<map title=\"" + StringEscapeUtils.escapeXml(title) + "\"></map>";
				
				AssetManagerFacade mgr = assetManagerFactory.getAssetMgrFacade(request.getResourceResolver());
				String mimeType = NodeUtils.getMimeType(session, path + "/" + name);
				// The MIME type is looked up for the target file path, and the content is stored
				// as UTF-8 bytes. The response body is the new file's path.
				mgr.createAsset(path + "/" + name, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), mimeType, true);
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/plain; charset=UTF-8");
				response.setHeader("X-Content-Type-Options", "nosniff");
				
				response.getWriter().write(path + "/" + name);
				
			}
			else if ("checklabelexists".equals(operation)) {
				// Each topiclist entry carries a path and a comma-separated label list. The result
				// is true if any entry's version history already has any of those labels.
				Boolean labelExist = false;
				String versionlist = request.getParameter(TOPICLIST);
				String label = "", path = "";
				VersionHistory versionHistory = null;
				Map<String, Object> allVersionHistoryData = new HashMap<>();
				JSONArray jsonArr = new JSONArray(versionlist);
				for (int i=0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					path = jsonObj.getString("path");
					String version = jsonObj.getString(VERSION);
					label = jsonObj.getString(LABEL);
					// This lookup is outside the inner try, so an unversionable or missing path
					// aborts the whole request with 400.
					versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
					try {
						String[] labels = label.split(",");
						for (int j=0; j < labels.length; j++) {
							// The break leaves only the label loop. Later entries are still read,
							// but the result cannot go back to false.
							if (versionHistory.hasVersionLabel(labels[j])) {
								labelExist = true;
								break;
							}
						}
					} catch (Exception ex) {
						logger.error(ex.getMessage());
					}
				}
				Map<String, Object> metadata = new HashMap<>();
				metadata.put("labelExist", labelExist);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				Gson gson = new Gson();
				String metadatajson = gson.toJson(metadata);
				response.getWriter().println(metadatajson);
				
			}
			else if ("setlabel".equals(operation)) {
				String versionlist = request.getParameter(TOPICLIST);
				Boolean versionData = true;
				// versionData defaults to true and becomes false for any value other than exactly
				// "true".
				if (request.getParameterMap().containsKey("versionData")) {
					versionData = request.getParameter("versionData").equals("true");
				}
				Map<String, Object> metadata = new HashMap<>();
				metadata = manageLabelUtils.setLabelForABaseline(versionlist, versionData, session);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				Gson gson = new Gson();
				String metadatajson = gson.toJson(metadata);
				response.getWriter().println(metadatajson);
			}
			else if ("deletelabel".equals(operation)) {
				// Removes one label per entry. Successful paths return their refreshed history,
				// current version included. Labels that raise VersionException are joined with
				// '|', for example "L1|L2".
				String versionlist = request.getParameter(TOPICLIST);
				String labelNOTExistList = "";
				String label = "", path = "";
				VersionHistory versionHistory = null;
				Map<String, Object> allVersionHistoryData = new HashMap<>();
				JSONArray jsonArr = new JSONArray(versionlist);
				for (int i=0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					path = jsonObj.getString("path");
					label = jsonObj.getString(LABEL);
					versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
					try {
						versionHistory.removeVersionLabel(label);
						List<Map<String, Object>> versionHistoryData = manageLabelUtils.getVersionHistory(session, path, true);
						allVersionHistoryData.put(path, versionHistoryData);
					} catch (VersionException ex) {
						logger.error(ex.getMessage());
						labelNOTExistList = (labelNOTExistList.length() == 0) ? labelNOTExistList + label : labelNOTExistList + "|" + label;
					}
				}
				Map<String, Object> metadata = new HashMap<>();
				metadata.put("allVersionHistoryData", allVersionHistoryData);
				metadata.put("labelNOTExistList", labelNOTExistList);
				
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json;charset=utf-8");
				Gson gson = new Gson();
				String metadatajson = gson.toJson(metadata);
				response.getWriter().println(metadatajson);
				
			}
			else if ("restoreVersion".equals(operation)) {
				// restoreVersion reverts the file to the named version. If upVersion is "true",
				// the current state is first saved as a new revision. The branch then restores
				// while keeping lock, parent-map and UUID properties, records a revert log, saves,
				// triggers the DAM update, and answers with the path's updated history.
				sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(request.getResourceResolver());
				String path = request.getParameter("path");
				String versionName = request.getParameter(VERSION);
				String upVersion = request.getParameter("upVersion");
				String revertVerComment = request.getParameter("revertVerComment");
				Map<String, Object> allVersionHistoryData = new HashMap<>();
				try {
					javax.jcr.version.VersionManager versionManager = session.getWorkspace().getVersionManager();
					javax.jcr.version.VersionHistory versionHistory = versionManager.getVersionHistory(path);
					javax.jcr.version.Version version = versionHistory.getVersion(versionName);
					// The base version before any change is kept so the revert log can record
					// where the file came from.
					javax.jcr.version.Version prevVersion = versionManager.getBaseVersion(path);
					// upVersion is required: a null value throws and the catch answers 400. When
					// it is "true", the current state becomes a new revision carrying the revert
					// comment, and its automatic version-name label is removed.
					if (upVersion.equals("true")) {
						Resource resource = request.getResourceResolver().getResource(path);
						Asset asset = resource.adaptTo(Asset.class);
						com.day.cq.dam.api.Revision revision = asset.createRevision("", revertVerComment);
						Version ver = revision.getVersion();
						String verName = ver.getName();
						String addedlabel = revision.getLabel();
						if (addedlabel.contains(verName)) {
							versionHistory.removeVersionLabel(verName);
						}
						
					}

					// DITA assets in UUID mode take the link-preserving path. The version content
					// is rendered before the restore and written back afterwards. A failure while
					// rendering leaves the stream null, and the restored raw content is kept.
					if(Environment.isUUID() 
							&& FileUtils.isDitaAsset(path)) {
							InputStream in = null;
							try {
								in = PostProcessVersion.getVersion(session.getNode(path), version);
								}catch(Exception e) {
								logger.info("Error: the stream received to update in revert version is got an exception ", e); } 
							// Lock owner, parent-map lists, fmUuid and fmPostProcessedAt are read
							// before the restore, because the restore replaces them with the
							// frozen version's values.
							Node jcrNode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
							String lockowner ="";
							if(jcrNode.hasProperty(LOCK_PROPERTY)){
							lockowner = jcrNode.getProperty(LOCK_PROPERTY).getValue().toString(); }
							Value[] parentMapsProperty = new Value[0];
							Value[] directParentMapsProperty = new Value[0];
							String fmUuid = jcrNode.hasProperty("fmUuid") ? jcrNode.getProperty("fmUuid").getString() : "";
							String fmPostProcessedAt = jcrNode.hasProperty("fmPostProcessedAt") ? jcrNode.getProperty("fmPostProcessedAt").getString() : "";
							
							if (jcrNode.hasProperty("guidesParentMaps")) {
								parentMapsProperty = jcrNode.getProperty("guidesParentMaps").getValues();
							}
							if (jcrNode.hasProperty("guidesDirectParentMaps")) {
								directParentMapsProperty = jcrNode.getProperty("guidesDirectParentMaps").getValues();
							}
							
							// Restores with removeExisting false, so the restore fails if it would
							// clash with an existing node identifier elsewhere.
							versionManager.restore(version, false);
			
							javax.jcr.version.Version curVersion = versionManager.getBaseVersion(path);
		
							// Logs the revert from the previous base version to the new base
							// version under the session user.
							StoreLogs.store(session, session.getUserID(), prevVersion.getName(), curVersion.getName(), revertVerComment, path);
							
							// A JCR restore leaves the node checked in, so it is checked out again
							// before the properties below are written.
							versionManager.checkout(path);
							logger.debug("only perform normal restore for dita assets {} ", path);

						    if (StringUtils.isNotBlank(lockowner)) {
								jcrNode.setProperty(LOCK_PROPERTY, lockowner);
							}
							jcrNode.setProperty("guidesParentMaps", parentMapsProperty);
							jcrNode.setProperty("guidesDirectParentMaps", directParentMapsProperty);
							// If the frozen version had no fmUuid, the saved UUID values are put
							// back and saved. Baselines are then converted to UUID form against
							// the restored version's frozen node.
							if(!jcrNode.hasProperty("fmUuid")) {
								jcrNode.setProperty("fmUuid", fmUuid);
								jcrNode.setProperty("fmPostProcessedAt", fmPostProcessedAt);
								session.save();
				    			baselineObjectService.convertBaselinesToUuid(path, session, version.getFrozenNode().getPath());
							}
			    			
			    			ResourceFactory rf  = ResourceFactory.getInstance(session);
			    			JcrResource resource = (JcrResource)ReferenceFactory.getInstance().getReference(null, path).accept(rf);
	
			    			// The rendered stream is closed before the exception, because the
			    			// write below would otherwise be the only place that closes it.
			    			if (resource == null) {
								if(in != null)
									in.close();
	//							close in before throwing the exception
								throw new ApplicationException("Unable to fetch resource with path "+path); 
							}
			    			logger.debug("current ref value is {}", resource.getPath());
							if(in != null) {
								logger.debug("updating the resource stream");
								resource.writeStreamToResource(in);
								in.close();
							}else {
								logger.info("Error: the stream to update in revert version is either null or is closed");
							}
							
							ImportServletUtils.getInstance().addRevertVersionFlagOnNode(path, session);
							session.save();
							
							// If there was no lock before the restore, any lock property that came
							// back from the frozen version is removed.
							if (StringUtils.isBlank(lockowner) && jcrNode.hasProperty(LOCK_PROPERTY)) {
								jcrNode.getProperty(LOCK_PROPERTY).remove();
							}
							
							// lastModified is written as a string in the rendition date format. It
							// is persisted by the save after this block.
							DateFormat df = new SimpleDateFormat(JCR_RENDITION_DATE_FORMAT);
							jcrNode.setProperty("jcr:lastModified", df.format(new java.util.Date()));
							}else{
								// Other assets, or any asset outside UUID mode, get a plain
								// restore with removeExisting true. Lock and parent-map properties
								// are kept, and both jcr:content and the original rendition get a
								// fresh lastModified. Repository errors here are only logged, and
								// the request still continues to save and answer 200.
								logger.debug("only perform simple restore for images {} ", path);
								logger.debug("no need to do link patches for images {}", path);
								
						try{
							Node jcrNode = session.getNode(path+"/"+JcrConstants.JCR_CONTENT);
							 
							String lockowner ="";
							if(jcrNode.hasProperty(LOCK_PROPERTY)){
							lockowner = jcrNode.getProperty(LOCK_PROPERTY).getValue().toString(); }
						
							 Value[] parentMapsProperty = new Value[0];
							 Value[] directParentMapsProperty = new Value[0];
	
							 if(jcrNode.hasProperty("guidesParentMaps")) {
								 parentMapsProperty = jcrNode.getProperty("guidesParentMaps").getValues();
							}
							 if(jcrNode.hasProperty("guidesDirectParentMaps")) {
								 directParentMapsProperty = jcrNode.getProperty("guidesDirectParentMaps").getValues();
							}
							
							 versionManager.restore(version, true);
							// In this branch the log records the target version's name, not the
							// base version read after the restore.
							StoreLogs.store(session, session.getUserID(), prevVersion.getName(), version.getName(), revertVerComment,
									path);
	
								versionManager.checkout(path);
							
								if (StringUtils.isNotBlank(lockowner)) {
									jcrNode.setProperty(LOCK_PROPERTY, lockowner);
								}
								else if (jcrNode.hasProperty(LOCK_PROPERTY)) {
									jcrNode.getProperty(LOCK_PROPERTY).remove();
								}
	
								jcrNode.setProperty("guidesParentMaps", parentMapsProperty);
								jcrNode.setProperty("guidesDirectParentMaps", directParentMapsProperty);
								session.save();
	
								ImportServletUtils.getInstance().addRevertVersionFlagOnNode(path, session);
							
								DateFormat df = new SimpleDateFormat(JCR_RENDITION_DATE_FORMAT);
								String renditionPath = JCR_CONTENT_RENDITION_PATH;
								jcrNode.setProperty("jcr:lastModified", df.format(new java.util.Date()));
								
								session.getNode(path + renditionPath).setProperty("jcr:lastModified", df.format(new java.util.Date()));
								session.getNode(path + renditionPath).setProperty("jcr:lastModifiedBy", session.getUserID());
								
							} 
							catch(RepositoryException re){
								logger.warn("Error: while reverting image ", re);
							}
						}
					// Persists the property changes made after the last save in either branch
					// before the workflow reads the asset.
					session.save();
					reProcessAssetHandler.triggerDamUpdateWorkflow(session, path);
					Boolean addCurrent = true;
					List<Map<String, Object>> versionHistoryData = manageLabelUtils.getVersionHistory(session, path, addCurrent);
					allVersionHistoryData.put(path, versionHistoryData);
					
					Map<String, Object> metadata = new HashMap<>();
					metadata.put("allVersionHistoryData", allVersionHistoryData);
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("application/json;charset=utf-8");
					Gson gson = new Gson();
					String metadatajson = gson.toJson(metadata);
					response.getWriter().println(metadatajson);
				} catch (Exception ex) {
					// Any failure in this branch answers 400 with a TECHNICAL_ERROR body, and no
					// version history is returned.
					logger.error(ex.getMessage());
					DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, ex.getMessage());
					ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
				}
			}
			else if ("createditamap".equals(operation)) {
				createDitamap(request, response, session);
			}
			
		} 
		catch (DxmlResourceNotFoundException e) {
			// Raised by the UUID branch of getdita when the path cannot be resolved.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND, e.getMessage());
			logger.warn("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_NOT_FOUND, error.toString(), "application/json;charset=utf-8");
		}
		catch (Exception e) {
			
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			logger.error("Error: {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "application/json;charset=utf-8");
		}
	}
	
	// Parses the stream with the DOM parser of the path's profile schema and serialises the
	// document back to UTF-8 text. Any failure, including an unknown profile, is logged and
	// returns "".
	public String getVelocityXML(String path, InputStream inputStream, Session session)
		throws IOException,ApplicationException, RepositoryException, ParserConfigurationException, SAXException {
		
		try {
			DomParser parser = com.adobe.fmdita.profiles.ProfileService.getProfileByPath(path, session).schema.getParser();
			DitaDoc ditaDoc = new DitaDoc(inputStream, parser);
			return IOUtils.toString(ditaDoc.serialize(),StandardCharsets.UTF_8.toString());
		}
		catch (Exception e) {
			logger.warn("Error: ", e);
		}
		return "";
	}
	
	// Creates a map from a template and answers with the HTML fragment the form handler reads:
	// status, message, title, description and links. A missing name, parent, template or redirect
	// becomes "", and a missing title becomes "Default Title".
	private void createDitamap(SlingHttpServletRequest req, SlingHttpServletResponse resp, Session session)
		throws Exception {

		resp.setCharacterEncoding(StandardCharsets.UTF_8.toString());
		ResourceBundle resourceBundle = req.getResourceBundle(req.getLocale());
		
		String name = req.getParameter("name") != null ? req.getParameter("name") : "";
		String title = req.getParameter("title") != null ? req.getParameter("title") : "Default Title";
		String parentPath = req.getParameter("parent") != null ? req.getParameter("parent") : "";
		String templatePath = req.getParameter("template") != null ? req.getParameter("template") : "";
		String redirectPath = req.getParameter(":redirect") != null ? req.getParameter(":redirect") : "";
		
		Boolean isUnique = PropertiesUtil.toBoolean(xmleditorutil.getConfig("xmleditor.uniquefilenames"), false);
		String respHtml;
		try {
			// The new map's path feeds the editor link. For example, "/content/dam/m.ditamap"
			// becomes
			// "/libs/fmdita/clientlibs/xmleditor/page.html?src=%2Fcontent%2Fdam%2Fm.ditamap".
			String newTopicPath = mapTemplateInitialiser.createMapWithDependencies(name, title, parentPath, templatePath, req.getResourceResolver());
			  String editURL = "";
			  String editPath = ""; 
			  editURL ="/libs/fmdita/clientlibs/xmleditor/page.html?src=";
			  editPath = editURL + URLEncoder.encode(newTopicPath);
			// The profile is looked up for the parent folder, and the new map is put into that
			// profile's start state.
			Profile profile = getProfileByPath(parentPath, session);
//Set the state of the newly created file to the start state of the profile
			ProfileService.setdocstates(new String [] {newTopicPath}, profile.start, session, true);
			respHtml = "<div><dl><dt class='foundation-form-response-status-code'>Status</dt><dd>201</dd>";
            respHtml += "<dt class='foundation-form-response-status-message'>Message</dt><dd>"+resourceBundle.getString("Your map has been created.")+"</dd>";
            respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>"+resourceBundle.getString("Map created")+"</dd>";
            respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>"+resourceBundle.getString("Your map has been created.")+"</dd></dl>";
            respHtml += "<h2>Links</h2><ul class='foundation-form-response-links'>";
            // The redirect target comes from the request, so it is HTML-escaped. User-visible
            // texts go through the request locale's resource bundle.
            respHtml += "<li><a class='foundation-form-response-redirect' href='" + StringEscapeUtils.escapeHtml(redirectPath) + "'>"+resourceBundle.getString("Done")+"</a></li>";
            respHtml += "<li><a class='cq-siteadmin-admin-createpage-edit' href='" + editPath + "'>"+resourceBundle.getString("Open Map")+"</a></li>";
            respHtml += "</ul></div>";
            resp.setStatus(HttpServletResponse.SC_CREATED);
		} catch(UUIDExistsException e) {
			resp.setStatus(HttpServletResponse.SC_CONFLICT);
			respHtml = "<div><dl><dt class='foundation-form-response-status-code'>Status</dt><dd>409</dd>";
	        respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>"+resourceBundle.getString("Error")+"</dd>";
	        respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>File with same UUID "
					+ StringEscapeUtils.escapeHtml(String.valueOf(e.uuid)) + " exists at " + StringEscapeUtils.escapeHtml(String.valueOf(e.otherpath)) 
					+ "</dd></dl>";
	        respHtml += "</div>";
	        logger.warn("UUID exists. Error in ditaMap creation ", e);
		} catch(ItemExistsException p) {
			resp.setStatus(HttpServletResponse.SC_CONFLICT);
			respHtml = "<div><dl><dt class='foundation-form-response-status-code'>Status</dt><dd>409</dd>";
	        respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>"+resourceBundle.getString("Error")+"</dd>";
	        respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>"+resourceBundle.getString("File with same name exists.")+"</dd></dl>";
	        respHtml += "</div>";
	        logger.warn("Item exists. Error in ditaMap creation ", p);
		} catch(RepositoryException r) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			respHtml = "<div><dl><dt class='foundation-form-response-status-code'>Status</dt><dd>404/dd>";
	        respHtml += "<dt class='foundation-form-response-title'>Title</dt><dd>"+resourceBundle.getString("Error")+"</dd>";
	        respHtml += "<dt class='foundation-form-response-description'>Description</dt><dd>"+resourceBundle.getString("Could not create file.")+"</dd></dl>";
	        respHtml += "</div>";
	        logger.error("Error in ditaMap creation ",r);
		}
		
		resp.getWriter().print(respHtml);
		
	}
	
	// Searches /content/dam/collections for nt:unstructured nodes whose resource type is
	// dam/collection or dam/smartcollection, or whose super type is sling/collection. It keeps
	// only resources that adapt to ResourceCollection, then drops every lightbox collection except
	// the current user's.
	private List<Resource> getCollections(ResourceResolver resourceResolver)
	{
		String damCollsHome = "/content/dam/collections";

        int count = 0;
        int offset = 0;
        // With rows at Integer.MAX_VALUE and the local flags fixed, no cap applies, and no
        // synthetic entry or flat-path restriction is ever added.
        int rows = Integer.MAX_VALUE;
        boolean hideSmartCollection = false;
        boolean addSyntheticResource = false;
        boolean fetchDirectChildrenOnly = false;
		List<Resource> rv = new ArrayList<Resource>();
        Session session = resourceResolver.adaptTo(Session.class);
        Map<String, String> map = new HashMap<String, String>();
        map.put("path", damCollsHome);
        map.put("group.0_property", "sling:resourceType");
        map.put("group.0_property.0_value", "dam/collection");
        if (!hideSmartCollection)
        {
            map.put("group.0_property.1_value", "dam/smartcollection");
        }
        map.put("group.1_property", "sling:resourceSuperType");
        map.put("group.1_property.value", "sling/collection");
        map.put("group.p.or", "true");
        map.put("type", "nt:unstructured");
        map.put("p.limit", "0");
        map.put("p.offset", offset+"");
        
        // try-with-resources closes the query wrapper even when reading hits throws.
        try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(PredicateGroup.create(map), session))) {
        	SearchResult searchResult = query.getResults();
        	Iterator<Hit> it = searchResult.getHits().listIterator();
        	while((it.hasNext()) && (count < rows))
            {
                Resource p = resourceResolver.getResource(it.next().getPath());
                if (isValidCollection(p))
                {
                    rv.add(p);
                    ++count;
                }
            }
        }
        catch (RepositoryException e)
        {
        	logger.error("Error: ", e);
        }
        
        // No valid collections means the empty list is returned before any user lookup.
        if (count == 0)
        {
            return rv;
        }
        
        if (addSyntheticResource)
        {
            rv.add(0, new SyntheticResource(resourceResolver, "dummy", null));
        }
        
        if (fetchDirectChildrenOnly)
        {
            map.put("path.flat", "true");
        }
        
        // The user's home path loses a leading "/home/users", so a home of "/home/users/x/u1"
        // keeps only a lightbox whose path ends with "/content/dam/collections/x/u1/lightbox".
        // Collections with other names all pass through.
        Authorizable user = resourceResolver.adaptTo(Authorizable.class);
        // When the resolver does not adapt to an Authorizable, the unfiltered list is returned.
        if (user != null)
        {
            String lightboxCollectionName = "lightbox";
            List<Resource> collectionsWithoutLightbox = new ArrayList<Resource>();
            Iterator<Resource> iterator = rv.iterator();
            while (iterator.hasNext())
            {
            	try
            	{
	                Resource currentCollection = (Resource) iterator.next();
	                String currentCollectionName = currentCollection.getName();
	                if (lightboxCollectionName.equals(currentCollectionName))
	                {
	                    String currentCollectionPath = currentCollection.getPath();
	                    String tenantUserHome = "/home/users";
	                    String userHome = user.getPath();
	                    userHome = (userHome.indexOf(tenantUserHome) == 0) ? StringUtils.substringAfter(userHome, tenantUserHome) : userHome;
	                    String userCollsHome = damCollsHome + userHome;
	                    String lightboxCollectionPath = userCollsHome + "/" + lightboxCollectionName;
	                    // only the current user's lightbox is kept
	                    if (!currentCollectionPath.endsWith(lightboxCollectionPath))
	                    {
	                        continue;
	                    }
	                }
	                collectionsWithoutLightbox.add(currentCollection);
            	}
                catch (RepositoryException e)
                {
                	logger.error("Error: ", e);
                }
            }
            return collectionsWithoutLightbox;
        }
		return rv;
	}

	// A resource counts as a collection only if it adapts to ResourceCollection.
	private boolean isValidCollection(Resource res)
    {
        if(res.adaptTo(ResourceCollection.class) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	// Returns the member resources of the collection at path. A missing resource or a
	// non-collection gives an empty list. Member paths that no longer resolve are skipped, and if
	// the lookup throws, whatever was gathered so far is returned.
	private List<Resource> getCollection(String path, ResourceResolver resourceResolver)
	{
        List<Resource> rv = new ArrayList<Resource>();
		Resource currentResource = resourceResolver.getResource(path);
		if (currentResource == null)
		{
			return rv;
		}
        ResourceCollection collection = currentResource.adaptTo(ResourceCollection.class);
        if (collection == null)
        {
        	return rv;
        }
        try
        {
            ArrayList<String> allChildren = getChildrenService.getAssetsForCollection(currentResource, collection, currentResource.getResourceType(), resourceResolver);
            for (int i = 0; i < allChildren.size(); i++)
            {
                Resource childResource = resourceResolver.getResource(allChildren.get(i));
                if (childResource != null)
                {
                	rv.add(childResource);
                }
            }
            return rv;
        }
        catch (Exception e)
        {
            logger.error("Failed to get assets for collection ", e);
        }
		return rv;
	}
	
	// Delegates to the collection asset provider and passes its RepositoryException on.
	boolean isValidDAMResource(Resource res) throws RepositoryException
	{
		return collectionAssetProvider.isValidDAMResource(res);
	}
	
	// OSGi bind method: the newest bound service replaces the field.
	protected void bindManageLabelUtils(VersionAndLabelUtils manageLabelUtils) {
		this.manageLabelUtils = manageLabelUtils;
	}
	// Clears the field only if the departing service is the one currently held, so unbinding an
	// older instance after a newer bind keeps the newer one. The other unbind methods below follow
	// the same rule.
	protected void unbindManageLabelUtils(VersionAndLabelUtils utils) {
		if(this.manageLabelUtils == utils) {
			this.manageLabelUtils=null;
		}
	}

	// Same bind and unbind rule for the editor configuration service that postFile and
	// createDitamap read.
	protected void bindXmleditorutil(XmlEditorConfigService xmleditorutil) {
		this.xmleditorutil = xmleditorutil;
	}
	protected void unbindXmleditorutil(XmlEditorConfigService service) {
		if(this.xmleditorutil==service) {
			this.xmleditorutil = null;
		}
	}

	// Same bind and unbind rule for the query builder used by getCollections and fetchRevertLogs.
	protected void bindQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}
	protected void unbindQueryBuilder(QueryBuilder builder) {
		if(this.queryBuilder==builder) {
			this.queryBuilder=null;
		}
	}

	// Same bind and unbind rule for the session helper. A null field would make every write branch
	// fail at its first mode switch.
	protected void bindSessionUtils(SessionUtils sessionUtils) {
		this.sessionUtils = sessionUtils;
	}
	protected void unbindSessionUtils(SessionUtils utils) {
		if(this.sessionUtils==utils) {
			this.sessionUtils=null;
		}
	}

	protected void bindGetChildrenService(GetChildrenService getChildrenService) {
		this.getChildrenService = getChildrenService;
	}
	protected void unbindGetChildrenService(GetChildrenService service) {
		if(this.getChildrenService == service) {
			this.getChildrenService =null;
		}
	}

	protected void bindMapTemplateInitialiser(MapTemplateInitialiser mapTemplateInitialiser) {
		this.mapTemplateInitialiser = mapTemplateInitialiser;
	}
	protected void unbindMapTemplateInitialiser(MapTemplateInitialiser initialiser) {
		if(this.mapTemplateInitialiser==initialiser) {
			this.mapTemplateInitialiser=null;
		}
	}

	protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		this.assetManagerFactory = assetManagerFactory;
	}
	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory factory) {
		if(this.assetManagerFactory == factory) {
			this.assetManagerFactory = null;
		}
	}

	protected void bindBaselineObjectService(BaselineObjectService baselineObjectService) {
		this.baselineObjectService = baselineObjectService;
	}
	protected void unbindBaselineObjectService(BaselineObjectService service) {
		if(this.baselineObjectService==service) {
			this.baselineObjectService = null;
		}
	}

	// Same bind and unbind rule for the workflow trigger used in postFile's finally block,
	// createrevision and restoreVersion.
	protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}
	protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
		if(this.reProcessAssetHandler == handler) {
			this.reProcessAssetHandler = null;
		}
	}

	protected void bindSchema2Json(Schema2JsonUtil schema2Json) {
		this.schema2Json=schema2Json;
	}
	protected void unbindSchema2Json(Schema2JsonUtil util) {
		if(this.schema2Json==util) {
			this.schema2Json=null;
		}
	}

	protected void bindCollectionAssetProvider(CollectionAssetProvider collectionAssetProvider) {
		this.collectionAssetProvider = collectionAssetProvider;
	}
	protected void unbindCollectionAssetProvider(CollectionAssetProvider provider) {
		if(this.collectionAssetProvider == provider) {
			this.collectionAssetProvider = null;
		}
	}
	
	
}
