/*
 * Answers link questions about DITA assets in a JCR repository and keeps links intact when assets
 * are copied or moved. Read paths gather reference records through ReferenceManagement and turn
 * them into path strings with the href, conref and data adapters, then return forward, backward,
 * conref and reuse views in caller-supplied maps or JSON. Write paths copy assets with UUID
 * reference conversion, move folders in a background BatchMoveThread, rewrite href, data, conref
 * and conrefend attributes, send version move events and update review workflow records.
 * getDestPath, getSrcPath and presentInPaths map paths between old and new locations for the copy,
 * move, patch and review code.
 */
package com.adobe.fmdita.link;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.OpenXml;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.link.dto.PeerLinkDto;
import com.adobe.fmdita.link.dto.TopicIdMapping;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.ReferenceManagement.RefType;
import com.adobe.fmdita.postprocess.References;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.postprocess.adapters.DataAdapter;
import com.adobe.fmdita.postprocess.adapters.DitaCoreReferenceAdapter;
import com.adobe.fmdita.postprocess.adapters.HrefAdapter;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CopyUuidConverter;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.workflow.WorkflowService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.ISO9075;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Declared as a declarative services component published under its own class; the referenced
 * services below are injected through the bind and unbind methods at the end of the class.
 */
@Component
@Service(LinkManager.class)
@Properties({
        @Property(name = "service.description", value = "Dita CCMS Link Management service"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class LinkManager {
	// Keys of the caller's result maps: FORWARD_REFS names the whole forward list in the json map,
	// while FORWARDREFS names the per-asset list inside each entry, so the two differ only in case
	// and must not be swapped.
	public static final String FORWARD_REFS = "forwardRefs";
	public static final String ALLASSETS = "allassets";
	public static final String FORWARDREFS = "forwardrefs";
	public static final String CONREF = "conref";
	public static final String CONREFEND = "conrefend";
	public static final String TITLE = "title";
	public static final String REFERENCEDBY = "referencedby";
	public static final String METADATA = "metadata";
	public static final String ORG_TOPICS = "orgTopics";
	public static final String DITAMAP = "ditamap";
	public static final String PAYLOAD_JSON = "payloadJson";
	// Opens the service-user resolver inside BatchMoveThread.run; no other method here reads it.
	@org.apache.felix.scr.annotations.Reference
	private ResourceResolverFactory resolverFactory;
	// Source of the service-user sessions opened through ClosableState in fixLinks and
	// fixReviewLinks, and also passed to OpenXml.Open to read the file being patched.
	@org.apache.felix.scr.annotations.Reference
	SlingRepository repository;
	// Sends the version move events whose MOVE_MAP lists old and new asset paths, from
	// patchVersions and from the batch move.
	@org.apache.felix.scr.annotations.Reference
	EventAdmin eventAdmin;
	@org.apache.felix.scr.annotations.Reference
	private WorkflowService wfService;
	// Adjusts the caller's resolver at the start of fixUuidLinks before its session is used.
	@org.apache.felix.scr.annotations.Reference
	private SessionUtils sessionUtils;
	// Called after each copied asset is saved, to start the asset update workflow and reprocessing
	// for the destination path.
	@org.apache.felix.scr.annotations.Reference
    private ReProcessAssetHandler reProcessAssetHandler;
	// Checks in checked-out assets during a batch move when the request's flag is set.
	@org.apache.felix.scr.annotations.Reference
	private AssetCheckoutService checkoutService;
	
	private static final Logger log = LoggerFactory.getLogger(LinkManager.class);
	// Holds the most recently started batch move; being static it is shared by every instance, and
	// moveInBatchesMsgs reads whichever thread was started last.
	public static BatchMoveThread batchMoveThread = null; 
	public static final String METADATA_INFO = "jcr:content/metadata";
	public static final String TITLE_PROPERTY = "fmditaTitle";
	public static final String SIZE_PROPERTY = "dam:size";
	// Written on an asset's metadata node by fixReviewLinks to reset a copied topic's document
	// state.
	public static final String STATUS_PROPERTY = "docstate";
	// Boolean flag set on a source's jcr:content while an async move is pending; its presence
	// alone is what getAsyncPropertyFromNode tests.
	public static final String ASYNC_MOVE_PROPERTY = "fmaisasyncmove";
	// Holds the saved AsyncMoveModel; removeAsyncPropertyToNode deletes it together with the flag.
	public static final String ASYNC_MOVE_PROPERTY_OBJ = "fmasyncmoveobj";
	// Serializes only fields marked with @Expose, and Reference values through ReferenceAdapter
	// instead of reflection.
	protected static final GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    protected static final Gson gson = builder
            .registerTypeAdapter(Reference.class, new ReferenceAdapter())
            .create();

    // Normalizes a JCR property to an array: a multi-valued property returns its values, a
    // single-valued one a one-element array; any repository error is rethrown as
    // ApplicationException, which isXref catches.
    private Value[] getValueArr(javax.jcr.Property prop) throws ApplicationException{
        try {
            if (prop.isMultiple()) {
                return prop.getValues();
            }

            return new Value[] { prop.getValue() };
        }
        catch (Exception e) {
            throw new ApplicationException("failed to get value array", e);
        }
    }

	// Checks that a link target exists and, when it carries a '#' fragment, that every id in it is
	// listed in the target's fmditaIds property. Example: '/content/dam/t.dita#t1/p2' passes only
	// if the node exists and both t1 and p2 appear in that comma-separated list.
	private boolean getLinkStatus(Session session, String linkwithid) {
		try {
			String elemid = "";
			// Only the first '#' separates path from element ids; everything after it is treated
			// as ids.
			int indexhash = linkwithid.indexOf('#');
			String link;
			if (indexhash != -1) {
				elemid = linkwithid.substring(indexhash + 1);
				link = linkwithid.substring(0, indexhash);
			} else
				link = linkwithid;
			// The path part is URL-decoded before lookup so encoded characters such as %20 match
			// the stored node name; URLDecoder also turns '+' into a space.
			if (session.nodeExists(URLDecoder.decode(link, "UTF-8"))) {
				if (elemid.length() != 0) {
					Node linknode = session.getNode(URLDecoder.decode(link, "UTF-8") + "/" + JcrConstants.JCR_CONTENT);
					// A missing fmditaIds property yields an empty list, so any requested element
					// id then fails the check.
					String ids = (NodeUtils.getNodeProperty(linknode, "fmditaIds") != null)? NodeUtils.getNodeProperty(linknode, "fmditaIds").getString() : "";
					List<String> idlist;
					if (ids.equals("")) {
						idlist = new ArrayList<String>();
					} else {
						idlist = new ArrayList<String>(Arrays.asList(ids.split(",")));
					}

					// Each '/'-separated segment of the fragment must be listed on its own, so a
					// topic id and a nested element id are both required.
					List<String> elemids = Arrays.asList(MiscUtils.split(elemid, "/"));
					for (String eid : elemids) {
						if (!idlist.contains(eid)) {
							return false;
						}
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any failure, such as a malformed escape or a repository error, is logged and
			// reported as a broken link rather than thrown.
			log.error(e.getMessage());
			return false;
		}
		return true;
	}

	// Marks each ';'-separated source path as being in an async move: the flag and the serialized
	// model go on its jcr:content, created as nt:unstructured when absent. Blank source or
	// destination paths make it return without changes, and errors are only logged.
	public void addAsyncPropertyToNode(Session session, AsyncMoveModel asyncMoveMode, HashMap<String, Object> json) {
		try {
			if (StringUtils.isBlank(asyncMoveMode.getSrcPath()) || StringUtils.isBlank(asyncMoveMode.getDestPath())) {
				log.info("Error: src path/dest path/ dest items  string is empty while adding async property");
				return;
			}
			String srcPaths[] = MiscUtils.split(asyncMoveMode.getSrcPath(), ";");

			for (int i = 0; i < srcPaths.length; i++) {
				// Sources that no longer exist are skipped with a log line; each existing one is
				// saved on its own, so marks already saved stay even if a later path fails.
				Node node = JcrUtils.getNodeIfExists(srcPaths[i], session);
				if (node != null) {
					Node jcrNode = JcrUtils.getOrAddNode(node, "jcr:content", "nt:unstructured");
					if (jcrNode != null) {
						com.adobe.fmdita.common.NodeUtils.setPropertySafe(jcrNode, ASYNC_MOVE_PROPERTY, true);
						AsyncMoveModel.saveToNode(session, jcrNode, asyncMoveMode);
						session.save();
					} else {
						log.info("Error: src path JCR content node is null while adding async property");
					}
				} else {
					log.info("Error: src path node is null while adding async property");
				}
			}
		} catch (Exception e) {
			log.info("Error: ", e);
		}
	}

	// Returns the stored move model for a source path, or null when the path is blank, the node or
	// its jcr:content is missing, or the async flag is absent; the flag, not the model property,
	// decides.
	public static AsyncMoveModel getAsyncPropertyFromNode(Session session, String srcPathString)
			throws RepositoryException {
		if (StringUtils.isBlank(srcPathString)) {
			return null;
		}
		Node node = JcrUtils.getNodeIfExists(srcPathString, session);
		if (node != null) {
			Node jcrNode = JcrUtils.getNodeIfExists(node, "jcr:content");
			if (jcrNode != null && jcrNode.hasProperty(ASYNC_MOVE_PROPERTY)) {
				return AsyncMoveModel.getFromToNode(session, jcrNode);
			}
		}
		return null;
	}

	// Clears both the async flag and the stored model from a source's jcr:content and saves;
	// nothing is changed or saved when the flag is absent.
	public static void removeAsyncPropertyToNode(Session session, String srcPathString, HashMap<String, Object> json)
			throws RepositoryException {
		if (StringUtils.isBlank(srcPathString)) {
			return;
		}
		Node node = JcrUtils.getNodeIfExists(srcPathString, session);
		if (node != null) {
			Node jcrNode = JcrUtils.getNodeIfExists(node, "jcr:content");
			if (jcrNode != null && jcrNode.hasProperty(ASYNC_MOVE_PROPERTY)) {
				javax.jcr.Property prop = jcrNode.getProperty(ASYNC_MOVE_PROPERTY);
				prop.remove();
				if (jcrNode.hasProperty(ASYNC_MOVE_PROPERTY_OBJ)) {
					prop = jcrNode.getProperty(ASYNC_MOVE_PROPERTY_OBJ);
					prop.remove();
				}
				session.save();
			}
		}
	}

	/**
	 * @param links
	 *            input links, either link + "#" + elementid or link
	 */
	public void getLinksStatus(Session session, String[] links, HashMap<String, Boolean> json) {
		// Fills json with one entry per input link, keyed by the link as given. Links that parse
		// as URLs count as valid without a lookup, absolute repository paths or URLs are checked
		// through getLinkStatus with their fragment intact, and any other link gets no entry at
		// all.
		try {
			for (String link : links) {
				String temp = link;
				try {
					// The fragment is cut only to classify the link; temp keeps the original for
					// the map key and the status check.
					if (link.contains("#"))
						link = MiscUtils.split(link, "#")[0];
					if (checkIfExternal(link))
						json.put(temp, true);
					else if (PathUtils.isAbsolutePath(link) || PathUtils.isAbsoluteURL(link))
						json.put(temp, getLinkStatus(session, temp));
				} catch (Exception e) {
					// A failure on one link is logged and the loop moves on, so the other links
					// still get results.
					log.info("Error: ", e);
				}
			}
		} catch (Exception e) {
			log.info("Error: ", e);
		}
	}

	private static boolean checkIfExternal(String str) {
		URL url = null;
		try {
			url = new URL(str);
			url.getProtocol();
			return true;

		} catch (MalformedURLException e) {
			return false;
		}

	}

	// Splits links into images and cross-references: first every DITA file among the links is
	// parsed and its topic/image references collected as resolved paths, then each input link
	// equal to one of those paths goes to images and every other link to xrefs.
	public void categorizeLinks(Session session, ResourceResolver resolver, String[] links,
	                            HashMap<String, Object> json) {
		List<String> images = new ArrayList<String>();
		List<String> xrefs = new ArrayList<String>();
		List<String> imageList = new ArrayList<String>();

		// One ProfileCache is shared by all DitaDoc instances parsed in this call.
		ProfileCache cache = new ProfileCache();
		for (String link : links) {
			try {
				// Decoding and dropping the query string and bookmark give the plain node path
				// that session.getNode needs.
				String url = URLDecoder.decode(link, "UTF-8");
				url = PathUtils.getURLWithoutQueryParams(url);
				url = PathUtils.getURLWithoutBookmark(url);
				if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(url))) {
					Node linkNode = session.getNode(url);
					DitaDoc ditaDoc = new DitaDoc(linkNode, cache);
					List<Reference> imageRefs = ditaDoc.getReferences(e -> Utils.hasClass(e, "topic/image"), false);
					for (Reference reference : imageRefs) {
						// Image hrefs are relative to the topic, so they are resolved against the
						// topic node before being compared with the links.
						imageList.add(PathUtils.getResolvedRelativePath(linkNode, reference.getValue()));
					}
				}

			} catch (Exception e) {
				// A link that is not a node or cannot be parsed is logged and skipped here; it
				// still lands in xrefs in the second pass.
				log.info("Error: ", e);
			}
		}
		for (String link : links) {
			if (imageList.contains(link)) {
				images.add(link);
			} else {
				xrefs.add(link);
			}
		}

		json.put("images", images);
		json.put("xrefs", xrefs);
	}

	// Returns true for the root, /content, /content/dam and blank paths; callers skip such items
	// instead of querying beneath them.
	public boolean filterItem(String item) {
		if (item.equals("/"))
			return true;
		if (item.equals("/content"))
			return true;
		if (item.equals("/content/dam"))
			return true;
		if (StringUtils.isBlank(item))
			return true;
		return false;
	}

	// Runs an XPath query returning dam:Asset nodes plus nt:folder, sling:Folder and
	// sling:OrderedFolder nodes below a folder, or, for a non-folder path, just that node if it is
	// a dam:Asset. fixUuidLinks relies on folders being included so that folder structure and
	// empty folders are copied.
	public NodeIterator getAllAssetNodesAndFolders(String path, Session session) throws RepositoryException {
		Node node = session.getNode(path);
		String expression = "";
		// ISO9075 encoding escapes path segments that are not valid XML names, such as ones
		// starting with a digit, so the XPath expression stays parseable.
		String encPath = ISO9075.encodePath(path);
		// The node's primary type decides between a descendant search and a self match; the node
		// must exist, or getNode throws PathNotFoundException to the caller.
		if (FileUtils.isFolder(node.getProperty("jcr:primaryType").getString())) {
			expression = "(" + "  /jcr:root" + encPath + "//element(*, dam:Asset)" + "|" + "  /jcr:root" + encPath
					+ "//element(*, nt:folder)" + "|" + "  /jcr:root" + encPath + "//element(*, sling:Folder)" + "|"
					+ "  /jcr:root" + encPath + "//element(*, sling:OrderedFolder)" + ")";
		} else {
			expression = "/jcr:root" + encPath + "[@jcr:primaryType='dam:Asset']";
		}
		Query query = session.getWorkspace().getQueryManager().createQuery(expression, Query.XPATH);
		QueryResult result = query.execute();
		return result.getNodes();
	}

	// Same query shape as above but for dam:Asset nodes only, so folders are never returned; used
	// by the link reports, the patch code and the review workflow update.
	public NodeIterator getAllAssetNodes(String path, Session session) throws RepositoryException {
		Node node = session.getNode(path);
		String expression = "";
		String encPath = ISO9075.encodePath(path);
		if (FileUtils.isFolder(node.getProperty("jcr:primaryType").getString())) {
			expression = "/jcr:root" + encPath + "//*[@jcr:primaryType='dam:Asset']";
		} else {
			expression = "/jcr:root" + encPath + "[@jcr:primaryType='dam:Asset']";
		}
		Query query = session.getWorkspace().getQueryManager().createQuery(expression, Query.XPATH);
		QueryResult result = query.execute();
		return result.getNodes();
	}

	// Builds three lists into json: forwardRefs with one entry per asset that has outgoing href,
	// conref or data values, backwardRefs grouped by each in-reference value, and allassets
	// listing every asset path visited. Items are URL-decoded folder or file paths whose assets
	// come from getAllAssetNodes.
	public void getLinks(Session session, QueryManager queryManager, String[] items, HashMap<String, Object> json) {
		List<Object> forwardrefs = new ArrayList<Object>();
		List<Object> backwardrefs = new ArrayList<Object>();
		List<Object> allassets = new ArrayList<>();
		try {
			ProfileCache cache = new ProfileCache();
			// Accumulates across all items, so in-references seen under different items with the
			// same value merge into one backward entry.
			HashMap<String, List<String>> backwardref = new HashMap<String, List<String>>();
			for (String temp_item : items) {
				String item = URLDecoder.decode(temp_item, "UTF-8");
				// A trailing slash is removed so '/content/dam/a/' and '/content/dam/a' query the
				// same node; an item that is empty afterwards is skipped.
				if (item.endsWith("/"))
					item = item.substring(0, item.length() - 1);
				if (item.length() == 0) {
					continue;
				}
				if (filterItem(item)) {
					continue;
				}
				NodeIterator nodes = getAllAssetNodes(item, session);
				while (nodes.hasNext()) {
					List<String> obj = new ArrayList<String>();
					Node node = nodes.nextNode();
					String path = node.getPath();
					// Query hits under a jcr:content subtree are skipped, as they are not the
					// asset nodes themselves.
					if (path.contains(JcrConstants.JCR_CONTENT))
						continue;
					allassets.add(path);
					// The asset's reference record supplies both the outgoing references here and
					// the inrefs array used below; outrefs pass through the ProfileCache shared by
					// this call.
					References allrefs = ReferenceManagement.getRefs(path, session);
					List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(allrefs, path, session, cache, false);
					List<Value> values = new ArrayList<Value>();
					List<Value> multimediaValues = new ArrayList<Value>();
					List<Value> conrefValues = new ArrayList<Value>();
					// Each adapter picks its own reference kind out of the same list and appends
					// path values; OUTREF with true here is paired with INREF and false for the
					// backward side below.
					HrefAdapter hrefAdapter = new HrefAdapter(path, session, RefType.OUTREF, true);
					ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, RefType.OUTREF, true);
					// Adapt datarefs
					DataAdapter dataAdapter = new DataAdapter(path, session, RefType.OUTREF, true);
					hrefAdapter.adapt(outrefs, values);
					conrefAdapter.adapt(outrefs, conrefValues);
					dataAdapter.adapt(outrefs, multimediaValues);
					// Blank values are dropped; hrefs, then conrefs, then data values are listed
					// in that order.
					for (Value value : values) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					for (Value value : conrefValues) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					for (Value value : multimediaValues) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					Map<String, Object> forwardref = new HashMap<String, Object>();
					forwardref.put("path", path);
					forwardref.put(FORWARDREFS, obj);

					List<com.adobe.fmdita.postprocess.Reference> inrefs = new ArrayList<com.adobe.fmdita.postprocess.Reference>();
					// A null record leaves the empty list, so an asset without references
					// contributes no backward entries.
					if (allrefs != null) {
						inrefs = Arrays.asList(allrefs.inrefs);
					}

					if (inrefs == null) {
						throw new IllegalArgumentException("Inrefs is null");
					}

					// Fresh lists and INREF adapters are used so the forward values above do not
					// leak into the backward map.
					conrefValues = new ArrayList<Value>();
					values = new ArrayList<Value>();
					multimediaValues.clear();
					hrefAdapter = new HrefAdapter(path, session, RefType.INREF, false);
					conrefAdapter = new ConrefAdapter(path, session, RefType.INREF, false);
					dataAdapter = new DataAdapter(path, session, RefType.INREF, false);
					hrefAdapter.adapt(inrefs, values);
					conrefAdapter.adapt(inrefs, conrefValues);
					dataAdapter.adapt(inrefs, multimediaValues);
					// Each href value becomes a key whose list gains the current asset path; data
					// values follow the same pattern.
					for (Value value : values) {
						if (value.getString().trim().length() == 0)
							continue;
						else {
							List<String> temp_list = null;
							if (backwardref.containsKey(value.getString())) {
								temp_list = backwardref.get(value.getString());
							} else {
								temp_list = new ArrayList<String>();
							}
							temp_list.add(path);
							backwardref.put(value.getString(), temp_list);
						}
					}
					for (Value value : multimediaValues) {
						if (value.getString().trim().length() == 0) {
							continue;
						} else {
							List<String> temp_list = null;
							if (backwardref.containsKey(value.getString())) {
								temp_list = backwardref.get(value.getString());
							} else {
								temp_list = new ArrayList<String>();
							}
							temp_list.add(path);
							backwardref.put(value.getString(), temp_list);
						}
					}
					for (Value value : conrefValues) {
						if (value.getString().trim().length() == 0) {
							continue;
						} else {
							List<String> temp_list = null;
							// Conref values carry a '#' fragment: for 'x.dita#t/p' the key is
							// 'x.dita' and the stored entry is the current path plus '#t/p',
							// keeping which element is involved.
							String target = MiscUtils.split(value.getString(), "#")[0];
							String data = MiscUtils.split(value.getString(), "#")[1];
							if (backwardref.containsKey(target)) {
								temp_list = backwardref.get(target);
							} else {
								temp_list = new ArrayList<String>();
							}
							temp_list.add(path + "#" + data);
							backwardref.put(target, temp_list);
						}
					}

					// An asset is listed in forwardRefs only when it produced at least one
					// non-blank value.
					if (!obj.isEmpty())
						forwardrefs.add(forwardref);
				}

			}
			// The backward map is flattened into path and backwardrefs entries; HashMap order
			// means the list order is not stable between calls.
			for (String path : backwardref.keySet()) {
				HashMap<String, Object> temp_obj = new HashMap<String, Object>();
				temp_obj.put("path", path);
				List<String> temp_list = backwardref.get(path);
				temp_obj.put("backwardrefs", temp_list);
				if (!temp_list.isEmpty())
					backwardrefs.add(temp_obj);
			}
			json.put(FORWARD_REFS, (Object) forwardrefs);
			json.put("backwardRefs", (Object) backwardrefs);
			json.put(ALLASSETS, (Object) allassets);
		} catch (Exception e) {
			// On failure the partial forward and backward lists are still returned, but allassets
			// is left out.
			json.put(FORWARD_REFS, (Object) forwardrefs);
			json.put("backwardRefs", (Object) backwardrefs);
			log.error("Unable to get refs", e);

		}
	}

	// Lists the href and keyref targets of each item, resolving keys through the key space of the
	// given DITA map; only items with at least one target get a forwardRefs entry, and any failure
	// is logged and leaves json without the key.
	public void getFullLinks(Session session, String ditamap, String items[], HashMap<String, Object> json) {
		try {
			ProfileCache cache = new ProfileCache();
			MapDocument mapDocument = new MapDocument(session.getNode(ditamap));
			SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
			// The map's key space is flattened once into key to path and shared by every item.
			Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
			List<Object> forwardrefs = new ArrayList<Object>();
			for (String temp_item : items) {
				String item = URLDecoder.decode(temp_item, "UTF-8");
				List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(item, session, cache);
				DitaCoreReferenceAdapter adapter = new DitaCoreReferenceAdapter();
				List<com.adobe.fmdita.ditacore.Reference> listRefs = adapter.adapt(outrefs);

				List<String> obj = new ArrayList<String>();
				for (com.adobe.fmdita.ditacore.Reference reference : listRefs) {
					String value = reference.getValue();
					com.adobe.fmdita.ditacore.Reference.ReferenceType type = reference.getType();
					if (value == null)
						continue;

					// Checking if reference is keyreference or not

					if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.KEYREF) {
						// A keyref 'k/e' splits into key 'k' and element 'e', giving 'path#e'; a
						// bare 'k' has indexslash -1, so elemid becomes the whole value, but
						// fullPath is then reset to the resolved path alone.
						int indexslash = value.indexOf("/");
						String key;
						String elemid = value.substring(indexslash + 1);
						if (indexslash == -1)
							key = value;
						else
							key = value.substring(0, indexslash);
						String path = resolveKeyref(keySpace, key);
						// Unknown keys resolve to an empty string and produce no entry.
						if (!path.isEmpty()) {
							String fullPath = path + "#" + elemid;
							if (indexslash == -1)
								fullPath = path;
							// When the target element exists the full 'path#e' link is kept;
							// otherwise the resolved file path is added without the element.
							if (getLinkStatus(session, fullPath)) {
								obj.add(fullPath);
							} else {
								if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF)
									obj.add(value);
								else
									obj.add(path);
							}
						}
					} else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF) {
						obj.add(value);
					}
				}
				Map<String, Object> forwardref = new HashMap<String, Object>();
				forwardref.put("path", item);
				forwardref.put(FORWARDREFS, obj);
				if (!obj.isEmpty())
					forwardrefs.add(forwardref);
			}
			json.put(FORWARD_REFS, (Object) forwardrefs);
		} catch (Exception e) {
			log.info("Error: ", e);
		}

	}

	public static Set<String> getResolvedForwardRefs(Document ditamap) {
		return null;
	}

	// Collects decoded href and data targets, conref file paths, and key-resolved conkeyref and
	// keyref paths of one document into a set, so duplicates collapse. With noPeerLink, references
	// carrying a peer reference are dropped first. Returns null when the adapter yields no list,
	// and a null keyspace skips key resolution entirely.
	@Nullable
	public static Set<String> getResolvedForwardRefs(Node x, Map<String, String> keyspace, ProfileCache cache, boolean noPeerLink) throws RepositoryException, UnsupportedEncodingException{
		String basepath = x.getPath();
		Set<String> res = new HashSet<>();
        Session session = x.getSession();
        List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(basepath, session, cache);

        if(noPeerLink){
            outrefs = outrefs == null ? outrefs
                    : outrefs.stream().filter(outRef -> outRef != null && StringUtils.isBlank(outRef.getPeerRef()))
                    .collect(Collectors.toList());
        }

        DitaCoreReferenceAdapter adapter = new DitaCoreReferenceAdapter();
        List<com.adobe.fmdita.ditacore.Reference> listRefs = adapter.adapt(outrefs);
        if(listRefs == null) return null;
        for (com.adobe.fmdita.ditacore.Reference reference : listRefs) {
        	if(reference == null) continue;
            String value = reference.getValue();
            com.adobe.fmdita.ditacore.Reference.ReferenceType type = reference.getType();
            if (value == null)
                continue;
            if(type == com.adobe.fmdita.ditacore.Reference.ReferenceType.HREF) {
                // Href and data values are URL-decoded so they compare equal to stored node paths.
                String hrefValue = URLDecoder.decode(value, "UTF-8");
            	res.add(hrefValue);
            } else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.DATA) {
                String dataValue = URLDecoder.decode(value, "UTF-8");
                res.add(dataValue);
            } else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF) {
            	// Dont Add id
            	String path = StringUtils.substringBefore(value, "#");
				// For conrefs only the file part is kept; a same-file conref such as '#t/p' leaves
				// an empty path and is skipped.
				if(!path.isEmpty()) res.add(path);
            }
            if(keyspace != null) {
                if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONKEYREF) {
    				// A conkeyref 'k/e' is resolved by its key 'k' alone; with no '/',
    				// substringBefore returns the whole value as the key.
    				String key = StringUtils.substringBefore(value, "/");
    				String path = resolveKeyref(keyspace, key);
    				if(!path.isEmpty()) res.add(path);
                }
                if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.KEYREF) {
    				// A keyref is looked up with its whole value as the key, including any
    				// '/element' suffix.
    				String path = resolveKeyref(keyspace, value);
    				if(!path.isEmpty()) res.add(path);
                }
            }
        }
        return res;
	}
	
	// Lists the peer links among a map's outgoing references as file path and xref id pairs, with
	// link text only when addLinkText is set; a null reference list gives an empty result.
	public static List<PeerLinkDto> getPeerRefs(Session session, String ditamap, boolean addLinkText) {
		ProfileCache cache = new ProfileCache();
		List<PeerLinkDto> allPeerRefs = new LinkedList<PeerLinkDto>();
		List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(ditamap, session, cache);
		outrefs = outrefs == null ? Collections.emptyList() : outrefs;
		outrefs.stream()
		.filter(reference -> reference != null && reference.getPeerRef() != null)
		.map(reference -> {
            // The peer reference is reduced to its file path, and the reference's own id serves as
            // the xref id.
            String filePath = PathUtils.getFilePath(reference.getPeerRef());
            String xrefid = reference.getId();
            PeerLinkDto p = new PeerLinkDto().setFilePath(filePath).setXrefid(xrefid);
            if(addLinkText) {
            	p.setLinktext(reference.getLinktext());
            }
            return p;
        }).filter(e -> e != null)
		.forEach(allPeerRefs::add);
		return allPeerRefs;
	}

	// Lists conref and conkeyref targets for each item, resolving conkeyrefs through the map's key
	// space; items with no adapted list are skipped, and one failing reference is logged without
	// stopping the others.
	public void getConrefs(Session session, String ditamap, String items[], HashMap<String, Object> json) {
		try {
			MapDocument mapDocument = new MapDocument(session.getNode(ditamap));
			SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
			Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
			ProfileCache cache = new ProfileCache();

			List<Object> conrefs = new ArrayList<Object>();
			for (String temp_item : items) {
                String item = URLDecoder.decode(temp_item, "UTF-8");
                List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(item, session, cache);
                DitaCoreReferenceAdapter adapter = new DitaCoreReferenceAdapter();
                List<com.adobe.fmdita.ditacore.Reference> listRefs = adapter.adapt(outrefs);
                if(listRefs == null) continue;

				List<String> obj = new ArrayList<String>();
				for (com.adobe.fmdita.ditacore.Reference reference : listRefs) {
					String value = reference.getValue();
					com.adobe.fmdita.ditacore.Reference.ReferenceType type = reference.getType();
					try {
						// A conkeyref 'k/e' resolves key 'k' and becomes 'path#e', while a bare
						// key gives just the resolved path; keys missing from the key space add
						// nothing.
						if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONKEYREF) {
							int indexslash = value.indexOf("/");
							String key;
							String elemid = value.substring(indexslash + 1);
							if (indexslash == -1)
								key = value;
							else
								key = value.substring(0, indexslash);
							String path = resolveKeyref(keySpace, key);
							if (!path.isEmpty()) {
								String fullPath = path + "#" + elemid;
								if (indexslash == -1)
									fullPath = path;
								if (getLinkStatus(session, fullPath)) {
									obj.add(fullPath);
								} else {
									if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF)
										obj.add(value);
									else
										obj.add(fullPath);
								}
							}
						} else if (type == com.adobe.fmdita.ditacore.Reference.ReferenceType.CONREF) {
							// Plain conrefs are listed as stored, fragment included.
							obj.add(value);
						}
					} catch (Exception e) {
						log.info("Error: {}", e.getMessage(), e);
					}
				}
				Map<String, Object> conref = new HashMap<String, Object>();
				conref.put("path", item);
				conref.put("conrefs", obj);
				if (!obj.isEmpty())
					conrefs.add(conref);
			}
			json.put("conRefs", (Object) conrefs);
		} catch (Exception e) {
			log.info("Error: ", e);
		}
	}

	// Returns the mapped path or an empty string, never null, for a null, empty or unknown key, so
	// callers test isEmpty; the keyspace itself must be non-null when a key is given.
	private static String resolveKeyref(Map<String, String> keyspace, String keyref) {
		String resolvedPath = "";
		if (keyref != null && !keyref.isEmpty() && keyspace.containsKey(keyref)) {
			resolvedPath = keyspace.get(keyref);
		}
		return resolvedPath;
	}

	// Works like the forward half of getLinks but only for DITA files. An item that is empty after
	// trimming its slash throws, and the catch still writes the forwardRefs gathered before it, so
	// later items are not reported.
	public void getForwardLinks(Session session, QueryManager queryManager, String[] items,
			HashMap<String, Object> json) {
		List<Object> forwardrefs = new ArrayList<Object>();
		ProfileCache cache = new ProfileCache();
		try {
			for (String temp_item : items) {
				String item = URLDecoder.decode(temp_item, "UTF-8");
				if (item.endsWith("/"))
					item = item.substring(0, item.length() - 1);
				if (item.length() == 0)
					throw new ApplicationException("getLinks call item is empty");
				if (filterItem(item)) {
					continue;
				}
				NodeIterator nodes = getAllAssetNodes(item, session);
				while (nodes.hasNext()) {
					List<String> obj = new ArrayList<String>();
					Node node = nodes.nextNode();
					String path = node.getPath();
					if (path.contains(JcrConstants.JCR_CONTENT) || !XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path)))
						continue;
					List<com.adobe.fmdita.postprocess.Reference> outrefs = ReferenceManagement.getOutRefs(path, session, cache);
					List<Value> values = new ArrayList<Value>();
					List<Value> conrefValues = new ArrayList<Value>();
					List<Value> multimediaValues = new ArrayList<Value>();
					HrefAdapter hrefAdapter = new HrefAdapter(path, session, RefType.OUTREF, true);
					ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, RefType.OUTREF, true);
					DataAdapter dataAdapter = new DataAdapter(path, session, RefType.OUTREF, true);
					hrefAdapter.adapt(outrefs, values);
					conrefAdapter.adapt(outrefs, conrefValues);
					dataAdapter.adapt(outrefs, multimediaValues);
					for (Value value : values) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					for (Value value : conrefValues) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					for (Value value : multimediaValues) {
						if (value.getString().trim().length() == 0)
							continue;
						else
							obj.add(value.getString());
					}
					Map<String, Object> forwardref = new HashMap<String, Object>();
					forwardref.put("path", path);
					forwardref.put(FORWARDREFS, obj);
					if (!obj.isEmpty())
						forwardrefs.add(forwardref);
				}
			}
			json.put(FORWARD_REFS, (Object) forwardrefs);
		} catch (Exception e) {
			json.put(FORWARD_REFS, (Object) forwardrefs);
			log.info("Error: ", e);
		}
	}

	// Gathers href and data in-reference values into one model for the path; returns null when the
	// adapters give nothing, while a list of only blank values yields a model with an empty refs
	// list.
	public BackwardRefModel getBackwardHref(String path, Session session,
			List<com.adobe.fmdita.postprocess.Reference> inrefs) throws RepositoryException {
		BackwardRefModel backwardref = new BackwardRefModel();
		List<Value> values = new ArrayList<Value>();
		HrefAdapter hrefAdapter = new HrefAdapter(path, session, RefType.INREF, false);
		hrefAdapter.adapt(inrefs, values);
		DataAdapter dataAdapter = new DataAdapter(path, session, RefType.INREF, false);
		dataAdapter.adapt(inrefs, values);
		if (values.isEmpty())
			return null;
		List<String> temp_list = new ArrayList<String>();
		for (Value value : values) {
			if (value.getString().trim().length() == 0)
				continue;
			else {
				temp_list.add(value.getString());
			}
		}
		backwardref.setPath(path);
		backwardref.setRefs(temp_list);
		return backwardref;
	}

	// Groups conref in-reference values by 'path#element': for value 'x.dita#t/p' on path
	// '/a/y.dita' the key is '/a/y.dita#t/p' and 'x.dita' joins its list, so each element gets one
	// model with the file parts found for it.
	public List<BackwardRefModel> getBackwardConrefs(String path, Session session,
			List<com.adobe.fmdita.postprocess.Reference> inrefs) throws RepositoryException {
		List<BackwardRefModel> backwardrefs = new ArrayList<BackwardRefModel>();
		List<Value> conrefValues = new ArrayList<Value>();
		ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, RefType.INREF, false);
		conrefAdapter.adapt(inrefs, conrefValues);
		if (conrefValues.isEmpty())
			return backwardrefs;
		HashMap<String, List<String>> backConref = new HashMap<String, List<String>>();
		for (Value value : conrefValues) {
			if (value.getString().trim().length() == 0) {
				continue;
			} else {
				String data = MiscUtils.split(value.getString(), "#")[1];
				String target = MiscUtils.split(value.getString(), "#")[0];
				String conrefVal = path + "#" + data;
				List<String> temp_list = new ArrayList<String>();
				if (backConref.containsKey(conrefVal)) {
					temp_list = backConref.get(conrefVal);
				}
				temp_list.add(target);
				backConref.put(conrefVal, temp_list);
			}
		}
		for (String conrefVal : backConref.keySet()) {
			List<String> val = backConref.get(conrefVal);
			if (val.isEmpty())
				continue;
			BackwardRefModel backwardref = new BackwardRefModel();
			backwardref.setPath(conrefVal);
			backwardref.setRefs(val);
			backwardrefs.add(backwardref);
		}
		return backwardrefs;
	}

	// Combines the conref groups and the href/data model for one path; the href model, when
	// present, is appended last.
	public List<BackwardRefModel> getBackReferences(String path, Session session) throws RepositoryException {
		List<com.adobe.fmdita.postprocess.Reference> inRefs = ReferenceManagement.getInrefs(path, session);
		BackwardRefModel href = getBackwardHref(path, session, inRefs);
		List<BackwardRefModel> conRefs = getBackwardConrefs(path, session, inRefs);
		if (href != null)
			conRefs.add(href);
		return conRefs;
	}

	// Returns backward reference models for every asset under the given items, in a map keyed
	// 'backwardRefs'. Items are used as given, without URL decoding; an empty item throws, and the
	// catch keeps the models gathered so far.
	public Map<String, List<BackwardRefModel>> getBackwardLinks(Session session, QueryManager queryManager,
			String[] items) {

		Map<String, List<BackwardRefModel>> json = new HashMap<String, List<BackwardRefModel>>();
		List<BackwardRefModel> backwardrefs = new ArrayList<BackwardRefModel>();
		try {
			for (String item : items) {
				if (item.endsWith("/"))
					item = item.substring(0, item.length() - 1);
				if (item.length() == 0)
					throw new ApplicationException("getLinks call item is empty");
				if (filterItem(item)) {
					continue;
				}
				NodeIterator nodes = getAllAssetNodes(item, session);
				while (nodes.hasNext()) {
					Node node = nodes.nextNode();
					String path = node.getPath();
					if (path.contains(JcrConstants.JCR_CONTENT))
						continue;
					backwardrefs.addAll(getBackReferences(path, session));
				}
			}
			json.put("backwardRefs", backwardrefs);

		} catch (Exception e) {
			json.put("backwardRefs", backwardrefs);
			log.error(e.getMessage());
		}
		return json;
	}

	/*
	 * Fix uuid links
	 */

	public Map<String, String> fixUuidLinks(String[] srcPaths, String destPath, MimeTypeService mimeTypeService,
			ResourceResolver resolver, String destFileName) throws ApplicationException, RepositoryException {
		// Copies source files and folders under destPath and returns the map from each copied
		// source path to its new path. DITA content is rewritten through CopyUuidConverter so
		// references among copied files point at the new copies, content fragments are copied as
		// pages, and other assets are created through ImportServlet.create. The first loop only
		// works out destination roots; repository writes happen inside the ImportServlet mutex.
		sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
		Session session = resolver.adaptTo(Session.class);
		ProfileCache cache = new ProfileCache();
		List<String> destPaths = new ArrayList<String>();
		HashMap<String, String> srcDestPathMap = new HashMap<String, String>();
		HashMap<String, String> srcDestRefMap = new HashMap<String, String>();
		HashMap<String, String> destRefMap = new HashMap<String, String>();
		Map<String,TopicIdMapping> sourceDestTopicIdMapping = new HashMap<>();
		List<Node> copied = new ArrayList<Node>();
		UuidConverter uc = UuidConverter.getinstance(session);
		PathConverter pc = null;
		for (String src_item : srcPaths) {
			// A source with no file extension is treated as a folder; copying '/content/dam/a'
			// into '/content/dam/a/b' is rejected because the copy would land inside its own
			// source.
			if (StringUtils.isBlank(FilenameUtils.getExtension(src_item)) && destPath.startsWith(src_item)) {
				throw new ApplicationException("Attempt to copy a folder to a location within the same folder");
			}
			// For a UUID reference the destination name defaults to the reference's own string;
			// for a path reference it comes from getUniqueNodeNameWithExtension on the destination
			// folder. A non-empty destFileName overrides both.
			com.adobe.fmdita.uuid.Reference _ref = ReferenceFactory.getInstance().getReference(null, src_item);
			String name = destFileName;
			if (_ref instanceof UuidReference) {
				if (StringUtils.isEmpty(destFileName)) {
					name = _ref.getString();
				}
				String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, name));
				destPaths.add(res);
			} else {
				if (StringUtils.isEmpty(destFileName)) {
					name = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(destPath),
							FilenameUtils.getName(src_item));
				}
				String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, name));
				destPaths.add(res);
			}
		}

		// Holding ImportServlet.mutex serializes this copy with other code locking the same
		// object; refresh(true) pulls in changes saved by other sessions while keeping this
		// session's pending ones.
		synchronized (ImportServlet.mutex) {
			session.refresh(true);
			for (String src_item : srcPaths) {
				NodeIterator nodes = getAllAssetNodesAndFolders(src_item, session);
				nodes.getSize();
				// A source folder with no assets or folders below it returns no hits, so its
				// destination folder is added directly and recorded as copied.
				if (!nodes.hasNext() && StringUtils.isBlank(FilenameUtils.getExtension(src_item))) {
					String temp = getDestPath(srcPaths, destPaths.toArray(new String[destPaths.size()]), destPath,
							src_item, false);
					Node node = JcrUtils.getOrAddNode(session.getNode(destPath), FilenameUtils.getBaseName(temp));
					copied.add(node);
				}
				nodes.getSize();
				while (nodes.hasNext()) {
					String src_path = "";
					try {
						Node node = nodes.nextNode();
						src_path = node.getPath();
						if (src_path.contains(JcrConstants.JCR_CONTENT))
							continue;
						// The source reference is first converted through UuidConverter; when that
						// yields null the path converter is tried, and a file with neither
						// reference aborts the whole copy.
						com.adobe.fmdita.uuid.Reference src_ref = ReferenceFactory.getInstance().getReference(null, src_path).accept(uc);
						if (src_ref == null) {
							log.debug("defaulting to path reference for file {}", src_path);
							pc = PathConverter.getinstance(session);
							src_ref = ReferenceFactory.getInstance().getReference(null, src_path).accept(pc);
							if (src_ref == null) {
								throw new ApplicationException("Unable to get reference for path " + src_path);
							}
						}
						String dest_path = null;
						String temp = getDestPath(srcPaths, destPaths.toArray(new String[destPaths.size()]), destPath,
								src_path, false);
						log.debug("target to copy source file {} is {} ", src_path, temp);
						com.adobe.fmdita.uuid.Reference dest_ref = null;
						com.adobe.fmdita.uuid.Reference _ref = ReferenceFactory.getInstance().getReference(null, src_path);
						// A UUID source gets a fresh reference derived from its path, and the
						// destination file is renamed to that reference's resource path plus the
						// source extension; a path source keeps the computed name and converts it,
						// falling back to a new UUID reference.
						if(_ref instanceof UuidReference) {
							/* Calculate the guid based on source path */
							dest_ref = UuidReference.getInstance(src_path);
							String newFileName = dest_ref.getResourcePath() + "." + FilenameUtils.getExtension(src_path);
							dest_path= PathUtils.rename(temp, newFileName);
						}
						else {
							dest_path = temp;
							dest_ref = ReferenceFactory.getInstance().getReference(null, dest_path).accept(uc);
							if(dest_ref == null) {
								dest_ref = UuidReference.getInstance(src_path);
							}
						}
						// Four maps are filled per file: old to new resource reference for link
						// conversion, source to destination path for the copy loop, source
						// resource to its container id and new resource for id rewriting, and
						// destination path to destination reference string for ImportServlet.
						srcDestRefMap.put(src_ref.getResourcePath(), dest_ref.getResourcePath());
						srcDestPathMap.put(src_path, dest_path);
						String sourceTopicId = getContainerIdForDestDocument(src_path, session, src_ref.getResourcePath());
						sourceDestTopicIdMapping.put(src_ref.getResourcePath(), new TopicIdMapping(sourceTopicId, dest_ref.getResourcePath()));
						destRefMap.put(dest_path, dest_ref.toString());
					} catch (Exception e) {
						// Any per-file failure stops the whole copy before any file content is
						// copied, since the copy loop has not started yet.
						log.info("Error: Unable to copy/fix path {}", src_path);
						throw new ApplicationException(
								"Unable to copy path " + src_path + " due to " + e.getMessage());

					}
				}
			}

			// The copy loop works on this copy of the path map: popContentFragmentNode removes
			// content fragments from it, while the returned srcDestPathMap still lists them.
			Map<String, String> copyOperationDataMap = new HashMap<String, String>(srcDestPathMap);
			ReferenceVisitor<com.adobe.fmdita.uuid.Reference> converter = new CopyUuidConverter(srcDestRefMap, sourceDestTopicIdMapping);
			// ddc rewrites references in each DITA stream using the old-to-new reference map and
			// the topic id mapping gathered above.
			DitaDocumentConverter ddc = DitaDocumentConverterFactory.getInstance(cache, converter, session);
			try {
				Map<String, String> contentFragmentPathMap = popContentFragmentNode(copyOperationDataMap, session);
				copyContentFragmentNodes(contentFragmentPathMap, resolver, session);

				for (Map.Entry<String, String> entry : copyOperationDataMap.entrySet()) {
					String src = entry.getKey();
					String mimeType = mimeTypeService.getMimeType(src);
					String dest = entry.getValue();
					// The destination reference string stored earlier becomes the uuid given to
					// ImportServlet for the new asset.
					String uuid = destRefMap.get(dest);
					com.adobe.fmdita.uuid.Reference uuid_ref = ReferenceFactory.getInstance().getReference(dest, uuid);
					Node node = session.getNode(src);
					JcrInputStreamReader reader = new JcrInputStreamReader(node);
					InputStream converted_stream = null;
					try {
						// DITA files get the repository's recorded MIME type and are converted; if
						// conversion throws, the partial stream is closed and the raw source is
						// read again, so the file is copied unconverted rather than failing the
						// copy.
						if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(src))) {
							mimeType = com.adobe.aem.guides.common.NodeUtils.getMimeType(session, src);
							converted_stream = reader.read();
							try {
								converted_stream = ddc.stream2stream(src, converted_stream);
							} catch (Exception e) {
								if (converted_stream != null) {
									IOUtils.closeQuietly(converted_stream);
								}
								converted_stream = reader.read();
								log.warn("Parse error during copy {} . Copying file without conversion.", src, e);
							}
						} else if (!NodeUtils.isNodeFolder(node)) {
							// Other non-folder assets are copied byte for byte; folders have no
							// stream.
							converted_stream = reader.read();
						}

						// Files are created once their parent folders exist, then asset properties
						// are copied from the source; folders are just created at the destination
						// path.
						if (!NodeUtils.isNodeFolder(node)) {
							NodeUtils.PrepareFolders(session, Text.getRelativeParent(dest, 1), true);
							ImportServletDto importServeletDto = new ImportServletDto().setPath(dest)
									.setUuid(uuid_ref).setInputStream(converted_stream).setMimeType(mimeType)
									.setResolver(resolver).setIgnoreIfPresent(false).setUpdateDocId(true);
							ImportServlet.create(importServeletDto);
							UuidUtils.copyAssetProperties(src, dest, session);
							copied.add(session.getNode(dest));
						} else {
							NodeUtils.PrepareFolders(session, dest, true);
							copied.add(session.getNode(dest));
						}
					} finally {
						// Runs whether or not creation failed: the stream is closed, the session
						// saved, and the update workflow and reprocessing are started for the
						// destination path.
						if (converted_stream != null)
							IOUtils.closeQuietly(converted_stream);
						session.save();
						reProcessAssetHandler.triggerDamUpdateWorkflow(session, dest);
						reProcessAssetHandler.startReprocessHandler(session, dest);
					}
				}

				return srcDestPathMap;
			} catch (Exception e) {
				// Unsaved changes are discarded, but files already saved by earlier iterations
				// stay at their destinations.
				session.refresh(false);
				throw new ApplicationException("Copy failed due to " + e.getMessage());
			} finally {
				// Saves anything still pending, such as destination folders added for empty source
				// folders.
				if (session != null && session.hasPendingChanges()) {
					session.save();
				}

			}
		}
	}

	// Moves content fragment entries out of the given map into a new one and returns it; the
	// argument is changed in place, which fixUuidLinks relies on to keep fragments out of its
	// asset loop.
	public Map<String, String> popContentFragmentNode( Map<String, String> srcDestPathMap, Session session) {					
		Map<String, String> contentFragmentPathMap = srcDestPathMap.entrySet().stream().filter(x -> isContentFragmentNode(x.getKey(), session)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	    contentFragmentPathMap.forEach((key, value) -> srcDestPathMap.remove(key));
		return contentFragmentPathMap;			
	}
	
	// True only when the node's jcr:content has a boolean contentFragment property set to true; a
	// missing node or property counts as false.
	private boolean isContentFragmentNode(String path, Session session) {
		try {
			return session.getNode(path).getNode(JcrConstants.JCR_CONTENT).getProperty("contentFragment").getBoolean();
		}
		catch (Exception e) {
			return false;
		}
	}

	// Copies each content fragment with PageManager.copy after making sure its destination parent
	// folder exists; a failed copy throws WCMException to the caller.
	public void copyContentFragmentNodes( Map<String, String> srcDestPathMap, ResourceResolver resourceResolver, Session session ) throws WCMException {
        PageManager pageManager = resourceResolver.adaptTo( PageManager.class );
        
        for( Map.Entry<String, String> entry : srcDestPathMap.entrySet() ) {
            String srcPath = entry.getKey();
            String destPath = entry.getValue();
            Resource srcResource = resourceResolver.getResource( srcPath );
            NodeUtils.PrepareFolders(session, Text.getRelativeParent(destPath, 1), true);
            pageManager.copy( srcResource, destPath, null, false, false);
        }
    }
	
	// Recursively collects dam:Asset paths by walking the child nodes of folders rather than
	// querying; nodes that are neither folders nor assets, and anything below them, contribute
	// nothing.
	public List<String> getAllAssets(String path, Session session) throws RepositoryException {
		Node node = session.getNode(path);
		String primaryType = node.getPrimaryNodeType().getName();
		List<String> res = new ArrayList<>();
		if (FileUtils.isFolder(primaryType)) {
			NodeIterator iter = node.getNodes();
			while (iter.hasNext()) {
				Node _node = iter.nextNode();
				res.addAll(getAllAssets(_node.getPath(), session));
			}
			return res;
		}else if(primaryType.equals("dam:Asset")) {
			res.add(path);
			return res;
		}else {
			return res;
		}
	}

	// Runs a folder move and the follow-up link patching on its own thread, recording progress
	// lines that moveInBatchesMsgs returns to a polling client. As an inner class it uses the
	// outer component's resolver factory, checkout service, event admin and fixLinks.
	class BatchMoveThread extends Thread {

		/**
		 * Move request as parsed JSON with the keys flag, flag2, batchsize, sleep, srcpaths and
		 * destpath.
		 */
		JSONObject obj;
		/**
		 * Guards msgs, which the worker appends to while request threads read it through getMsgs.
		 */
		private final Object LOCK = new Object();
		private volatile List<String> msgs;
		/**
		 * Cleared when the run ends or aborts; getMsgs then reports -1 as its count line.
		 */
		private volatile boolean running = true;

		public BatchMoveThread(JSONObject obj) {
			this.obj = obj;
			msgs = new ArrayList<String>();
		}

		private void write(String msg) {
			synchronized (LOCK) {
				msgs.add(msg);
			}
		}

		/**
		 * Returns a count line followed by the messages from index counter onward. Example: with
		 * five messages and counter 3 the result is the line '5' then messages 3 and 4, one per
		 * line; once running is false the first line is '-1' instead, and a counter at or past the
		 * size returns the count line alone.
		 */
		public String getMsgs(int counter) {
			synchronized (LOCK) {
				try
				{
                    String res = "";
                    int size = msgs.size();
                    res = String.valueOf(size) + "\n";
                    if (!running)
                        res = String.valueOf(-1) + "\n";
                    if (counter >= size)
                        return res;

                    res += String.join("\n", msgs.subList(counter, size));
                    if (!res.endsWith("\n"))
                        res += "\n";
                    return res;
                } catch (NullPointerException ex) {
				    log.error("received null pointer in bulk move get messages ",ex);
				    return "";
                }

			}
		}

		@Override
		public void run() {

			// The service-user resolver is closed by try-with-resources whichever way run exits.
			try (ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
				running = true;
				ResourceResolver resolver = closableResolver.getResolver();
				Session session = resolver.adaptTo(Session.class);
				List<String> checkedout = new ArrayList<String>();
				HashMap<String, String> errors = new HashMap<String, String>();
				// flag asks to check in checked-out files so they can be patched; flag2 asks to
				// rename a clashing destination folder instead of failing; batchsize and sleep,
				// read in seconds, set how often and how long to pause.
				Boolean flag = obj.getBoolean("flag");
				Boolean flag2 = obj.getBoolean("flag2");
				Integer breakat = obj.getInt("batchsize");
				Integer interval = obj.getInt("sleep") * 1000;
				JSONArray _srcPaths = obj.getJSONArray("srcpaths");
				String destPath = obj.getString("destpath");
				List<String> srcPaths = new ArrayList<>();
				List<String> destPaths = new ArrayList<>();
				List<String> folderNames = new ArrayList<>();
				int numMoved = 0;
				int numPatched = 0;
				int numNotPatched = 0;
				// The destination must exist before anything moves; validation errors go to the
				// catch, which writes the abort message.
				if (StringUtils.isBlank(destPath) || !session.nodeExists(destPath)) {
					throw new ApplicationException("No node present at path " + destPath);
				}
				Node dNode = session.getNode(destPath);
				for (int i = 0; i < _srcPaths.length(); i++) {
					String _srcPath = _srcPaths.getString(i);
					// Any two sources where one path string starts with the other are rejected
					// together, since one move would already carry the other.
					for (int j = i + 1; j < _srcPaths.length(); j++) {
						String _jsrcPath = _srcPaths.getString(j);
						if (_srcPath.startsWith(_jsrcPath) || _jsrcPath.startsWith(_srcPath)) {
							throw new ApplicationException("Cannot move a parent and child folder at the same time "
									+ _jsrcPath + " " + _srcPath);
						}
					}

					String _destPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, FilenameUtils.getName(_srcPath)));
					// Each source must exist and be a folder; single files cannot be moved through
					// this thread.
					if (StringUtils.isBlank(_srcPath) || !session.nodeExists(_srcPath)) {
						throw new ApplicationException("No node present at path " + _srcPath);
					}
					if (!FileUtils.isFolder(session.getNode(_srcPath).getPrimaryNodeType().getName())) {
						throw new ApplicationException("The path " + _srcPath + " is not a folder");
					}

					String _name = FilenameUtils.getName(_srcPath);
					String name = _name;
					int counter = 0;
					// Picks a folder name unused both at the destination and among names already
					// picked here. Example: if 'docs' exists and flag2 is set, 'docs0' is tried,
					// then 'docs1' and so on; without flag2 the first clash aborts the move.
					do {
						if (folderNames.contains(name) || dNode.hasNode(name)) {
							if (!flag2) {
								throw new ApplicationException(
										"The destination folder cannot have multiple files/folders with the name "
												+ FilenameUtils.getName(_srcPath));
							} else {
								name = _name + String.valueOf(counter);
								counter++;
							}
						}
					} while (folderNames.contains(name) || dNode.hasNode(name));
					folderNames.add(name);
					// The last segment of the default destination is replaced by the chosen name.
					int idx = _destPath.lastIndexOf("/");
					_destPath = _destPath.substring(0, idx) + "/" + name;

					srcPaths.add(_srcPath);
					destPaths.add(_destPath);

				}

				// Outside UUID mode patching follows the move, so a notice is written first.
				if (!Environment.isUUID()) {
					write("The move operation is starting now and would take some time before the patching starts");
				}
				for (int i = 0; i < srcPaths.size(); i++) {
					String _srcPath = srcPaths.get(i);
					String _destPath = destPaths.get(i);
					write("Moving  " + _srcPath + " to " + _destPath);
					// Workspace.move acts directly on the persisted workspace, so no session.save
					// is needed and each move stays in place even if a later one fails.
					session.getWorkspace().move(_srcPath, _destPath);
				}
				
				// In UUID mode the run ends right after the moves; no patching, version events or
				// summary counts follow.
				if(Environment.isUUID()) {
					write("DONE");
					running = false;
					return;
				}

				write("Calculating files to be patched");
				Set<String> forwardRefs = new HashSet<String>();
				Set<String> backwardRefs = new HashSet<String>();
				JSONArray move_arr = new JSONArray();
				// Second pass over the moved trees: forwardRefs gets the old path of each moved
				// DITA file, backwardRefs each existing file named by a moved asset's
				// in-references, and move_arr one old and new path pair per moved asset.
				for (String item : srcPaths) {

					String itemdestPath = FilenameUtils.separatorsToUnix(getDestPath(srcPaths.toArray(new String[srcPaths.size()]),
							destPaths.toArray(new String[destPaths.size()]), destPath, item, false));
					if (itemdestPath.endsWith("/"))
						itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
					
					// Assets are listed by walking the new location, since the old paths no longer
					// exist.
					List<String> res = getAllAssets(itemdestPath, session);
					for (String nodePath : res) {
						Node jcrContentNode = session.getNode(nodePath).getNode(JcrConstants.JCR_CONTENT);
						if (nodePath.contains(JcrConstants.JCR_CONTENT))
							continue;
						numMoved++;
						boolean isxml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(nodePath));
						
						// The old path is rebuilt from the new one through getSrcPath, because
						// getInrefs is queried and fixLinks maps paths by their pre-move form.
						String itemSrcPath = FilenameUtils.separatorsToUnix(getSrcPath(srcPaths.toArray(new String[srcPaths.size()]), destPaths.toArray(new String[destPaths.size()]),
								"", nodePath, false));
						JSONObject obj2 = new JSONObject();
						obj2.put("newPath", nodePath);
						obj2.put("oldPath", FilenameUtils.separatorsToUnix(getSrcPath(srcPaths.toArray(new String[srcPaths.size()]),
								destPaths.toArray(new String[destPaths.size()]), destPath, nodePath, false)));
						move_arr.put(obj2);
						
						// A cq:drivelock property on jcr:content marks a checked-out file; it is
						// listed in checkedout and, without flag, left unpatched and counted as
						// not patched when it is DITA.
						if (jcrContentNode.hasProperty("cq:drivelock")) {
							write("Warning : File " + nodePath + " is checked out");
							checkedout.add(nodePath);
							if (flag) {
								Asset asset = resolver.getResource(nodePath).adaptTo(Asset.class);
								// With flag set, a file that cannot be checked in is skipped
								// entirely, including the in-reference scan below; one that is
								// checked in gets a new revision before being queued.
								if (!checkoutService.canCheckIn(asset)) {
									write("Warning :Unable to check in " + nodePath);
									if (isxml)
										numNotPatched++;
									continue;
								}
								checkoutService.checkIn(asset);
								asset.createRevision("", "");
								if (isxml)
								   forwardRefs.add(itemSrcPath);
							} else {
								if (isxml)
									numNotPatched++;
							}
						} else {
							if (isxml)
								forwardRefs.add(itemSrcPath);
						}
						// Collects the files named by this asset's in-references under its old
						// path, across href, conref and data kinds.
						List<com.adobe.fmdita.postprocess.Reference> references = ReferenceManagement.getInrefs(itemSrcPath, session);
						HrefAdapter hrefAdapter = new HrefAdapter(itemSrcPath, session, RefType.INREF, false);
						ConrefAdapter conrefAdapter = new ConrefAdapter(itemSrcPath, session, RefType.INREF, false);
						DataAdapter dataAdapter = new DataAdapter(itemSrcPath, session, RefType.INREF, false);

						ValueFactory vFactory = session.getValueFactory();
						List<Value> hrefvalues = new ArrayList<Value>();
						List<Value> conrefvalues = new ArrayList<Value>();
                        List<Value> multimediaValues = new ArrayList<Value>();
						hrefAdapter.adapt(references, hrefvalues);
						conrefAdapter.adapt(references, conrefvalues);
                        dataAdapter.adapt(references, multimediaValues);

						// Conref and data values join the href list twice, once with the bookmark
						// removed and once as stored; only forms naming an existing node pass the
						// check below, and the backwardRefs set drops repeats.
						for (Value val : conrefvalues) {
							hrefvalues.add(vFactory.createValue(PathUtils.getURLWithoutBookmark(val.getString())));
						}
						hrefvalues.addAll(conrefvalues);

                        for (Value val : multimediaValues) {
                            hrefvalues.add(vFactory.createValue(PathUtils.getURLWithoutBookmark(val.getString())));
                        }
                        hrefvalues.addAll(multimediaValues);
					

						for (Value val : hrefvalues) {
							String _path = val.getString();
							// Values that are not existing node paths are skipped; checked-out
							// referring files get the same check-in handling as the moved files.
							if (!session.nodeExists(_path))
								continue;
							Node _node = session.getNode(_path);
							if (_node.getNode(JcrConstants.JCR_CONTENT).hasProperty("cq:drivelock")) {
								write("Warning : File " + _path + " is checked out");
								checkedout.add(_path);
								if (flag) {
									Asset asset = resolver.getResource(_path).adaptTo(Asset.class);
									if (!checkoutService.canCheckIn(asset)) {
										write("Warning :Unable to check in " + _path);
										if (isxml)
											numNotPatched++;
										continue;
									}
									checkoutService.checkIn(asset);
									asset.createRevision("", "");
									backwardRefs.add(_path);
								} else {
									if (isxml)
										numNotPatched++;
								}
							} else {
								backwardRefs.add(_path);
							}

						}
					}
				}
				
				// count runs across both patch loops, so the pause after every batchsize files
				// does not restart between them; batchsize must be non-zero, or the modulo throws
				// and the run aborts.
				int count = 0;

				write("Patching forwardrefs");
				// Moved DITA files are patched with b true, which rewrites all their relative
				// links because their own location changed.
				for (String ref : forwardRefs) {
					if (ref.trim().length() == 0) {
						continue;
					} else {
						write("Patching references in file " + ref);
						if (fixLinks(ref, srcPaths.toArray(new String[srcPaths.size()]), destPaths.toArray(new String[destPaths.size()]), destPath, false, true,
								new HashSet<String>(),errors))
							numPatched++;
						else
							numNotPatched++;
					}
					count++;
					if ((count % breakat) == 0) {
						intermittentThreadSleep(interval);
					}
				}

				write("Patching backrefs");
				// Referring files are patched with b false, so only links into moved paths change.
				for (String ref : backwardRefs) {
					if (ref.trim().length() == 0) {
						continue;
					} else {
						write("Patching references in file " + ref);
						if (fixLinks(ref, srcPaths.toArray(new String[srcPaths.size()]), destPaths.toArray(new String[destPaths.size()]), destPath, false, false,
								new HashSet<String>(),errors))
							numPatched++;
						else
							numNotPatched++;
					}
					count++;
					if ((count % breakat) == 0) {
						intermittentThreadSleep(interval);
					}
				}
				// Version move events go out in groups of batchsize pairs. Example: batchsize 2
				// and five pairs send events after pairs 2, 4 and 5, pausing after the first two
				// events but not after the last.
				write("Patching versionrefs");
				JSONArray sub_arr = new JSONArray();
				for (int i = 0; i < move_arr.length(); i++) {
					JSONObject obj = move_arr.getJSONObject(i);
					sub_arr.put(obj);
					write("Patching version ref with pathmap " + obj.toString());
					if (((i + 1) % breakat) == 0 || i == move_arr.length() - 1) {
						Map<String, String> properties = new HashMap<String, String>();
						properties.put("path", "/fmdita/operation/move");
						properties.put("MOVE_MAP", sub_arr.toString());
						Event moveEvent = new Event("com/adobe/fmdita/postprocess/version/move", properties);
						eventAdmin.sendEvent(moveEvent);
						log.info("Move event sent with move mapping {}", sub_arr);
						sub_arr = new JSONArray();
						if (i != move_arr.length() - 1)
							intermittentThreadSleep(interval);
					}
				}
				// The closing report names checked-out files, per-file patch errors from fixLinks
				// and the three counts, then writes DONE for the polling client.
				if (!checkedout.isEmpty()) {
					if (!flag)
						write("Following files could not be patched as they are already checked out");
					else
						write("Following files which were checked out earlier are now checked in and a new version has been created");
				}
				write(StringUtils.join(checkedout, "\n"));
				if(errors.entrySet().size() > 0){
					for(Map.Entry<String, String> e: errors.entrySet()){
						write("File " +e.getKey() + " could not be patched due to " + e.getValue());
					}
				}
				write("Number of files moved : " + numMoved);
				write("Number of files patched : " + numPatched);
				write("Number of files not patched : " + numNotPatched);
				write("DONE");
				running = false;
			} catch (Exception e) {
				// Moves already performed are not undone; the abort message tells the client why
				// the run stopped.
				running = false;
				write("Operation has been aborted due to " +e.getMessage());
				log.error("Fatal error during move in batches",e);
			}
		}

		/**
		 * Sleeps for interval milliseconds in slices of at most 30 seconds, writing a progress
		 * line before each slice. Example: 75000 sleeps 30000, 30000 and 15000, while zero returns
		 * at once; an interrupt is wrapped in ApplicationException, which aborts the run.
		 */
		private void intermittentThreadSleep(int interval) throws ApplicationException {
			try
			{
				final int SPLIT_INTERVAL = 30000;
				if (interval == 0)
					return;
				int left = interval;
				do {
					write("Waiting for sleep timer to expire...");
					if (left < SPLIT_INTERVAL) {
						Thread.sleep(left);
					} else {
						Thread.sleep(SPLIT_INTERVAL);
					}
					left -= SPLIT_INTERVAL;
				} while (left > 0);
			}catch(Exception e)
			{
				throw new ApplicationException("Failed in intermittent thread sleep",e);
			}

		}

	}

	// Starts a batch move from the request's json parameter and answers 'Success' at once;
	// progress is read later through moveInBatchesMsgs. Invalid JSON makes the constructor throw,
	// and the client gets status 400 with an error text.
	public void moveInBatches(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {

		try {

			// Replaces the static field, so a poll after this call reads the new run's messages
			// and the previous thread is no longer reachable from here.
			batchMoveThread = new BatchMoveThread(new JSONObject(request.getParameter("json")));
			batchMoveThread.start();
			response.setStatus(HttpStatus.SC_OK);
			response.setContentType("text/plain;charset=utf-8");
			response.getWriter().write("Success");
			response.getWriter().flush();
			response.getWriter().close();
		} catch (Exception e) {
			log.info("Exception occurred moveInBatches : ", e);
			DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "Failure");
			log.warn("Exception occurred moveInBatches {}", error, e);
			ResponseUtils.updateStatusOfResponse(response, HttpStatus.SC_BAD_REQUEST, error.toString(),
					"text/plain;charset=utf-8");
			response.getWriter().flush();
			response.getWriter().close();
		}
	}

	// Returns getMsgs output for the counter parameter, the number of messages the client has
	// already read; without that parameter the body is empty.
	public void moveInBatchesMsgs(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		String res = "";
		if (request.getParameter("counter") != null) {
			res = batchMoveThread.getMsgs(Integer.valueOf(request.getParameter("counter")));
		} else {
			res = "";
		}
		response.setStatus(HttpStatus.SC_OK);
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().write(res);
		response.getWriter().flush();
		response.getWriter().close();
	}

	// Returns JSON of the form labels to a map from path to uuid for the ';'-separated items
	// parameter; outside UUID mode every path maps to an empty string, and a decoding or runtime
	// failure keeps the labels gathered so far.
	public String appendUUID(SlingHttpServletRequest request) {
		Session session = request.getResourceResolver().adaptTo(Session.class);
		HashMap<String, HashMap<String, String>> responseMap = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> labels = new HashMap<String, String>();
		try {
			String[] paths = request.getParameter("items") != null
					? MiscUtils.split(URLDecoder.decode(request.getParameter("items"), "UTF-8"), ";")
					: new String[] {};
			for (String path : paths) {
				if (Environment.isUUID()) {
					String uuid = UuidUtils.getUUID(path, session);
					labels.put(path, uuid);
				} else {
					labels.put(path, "");
				}
			}
		} catch (RuntimeException | UnsupportedEncodingException ex) {
			log.error("Exception occurred while appending UUID : {}", ex.getMessage());
			log.debug("Exception occurred while appending UUID : ", ex);
		}
		responseMap.put("labels", labels);
		return PublishUtils.gson.toJson(responseMap);
	}

	// Strips the properties listed in UuidUtils.EXCLUDED_GUIDES_PROPERTIES from an asset's
	// jcr:content; failures are logged and saving is left to the caller.
	private void removeExcludedAssetProperties(Node node, String path) {
		try {
			com.adobe.fmdita.common.NodeUtils.removeAssetProperties(node, UuidUtils.EXCLUDED_GUIDES_PROPERTIES);
		} catch (RepositoryException e) {
			log.error("Error: Unable to remove asset properties for node. Path: {}", path);
		}
	}

	// Patches links after a move or rename that already happened: optional version events, review
	// workflow updates, backward and forward link rewriting through fixLinks, then a rewrite of
	// each remaining collected DITA file and property cleanup for non-DITA assets. Returns
	// fixLinks errors by file, or null when a destination root is missing, which is checked after
	// the version and review steps have run.
	public Map<String, String> fixPathLinksImpl(Session session, String srcPathString, Boolean renameStep,
			String destPath, String subop, String destPathsString, String allassetsString, String forwardRefsString,
			String backwardRefsString, String uncheckrefs) throws RepositoryException, UnsupportedEncodingException {
		HashMap<String, String> errors = new HashMap<>();
		// All path lists arrive as ';'-separated strings.
		String[] srcPaths = MiscUtils.split(srcPathString, ";");
		String[] destPaths = MiscUtils.split(destPathsString, ";");
		String[] allassets = MiscUtils.split(allassetsString, ";");
		session.getWorkspace().getQueryManager();
		// Version move events are sent only for the move sub-operation.
		if (subop != null && subop.equals("move"))
			patchVersions(allassets, srcPaths, destPaths, destPath, renameStep);
		// Review workflow records are updated first, from the source and destination path lists
		// alone.
		fixReviewLinks(srcPaths, destPaths, destPath, renameStep, null);
		String[] forwardRefs = MiscUtils.split(forwardRefsString, ";");
		HashSet<String> forwardRefSet = new HashSet<>();
		forwardRefSet.addAll(Arrays.asList(forwardRefs));
		String[] backwardRefs = MiscUtils.split(backwardRefsString, ";");
		HashSet<String> backardRefSet = new HashSet<>();
		backardRefSet.addAll(Arrays.asList(backwardRefs));
		HashSet<String> processXML = new HashSet<>();
		HashSet<String> nonditaAssets = new HashSet<>();
		// Each unchecked reference is decoded here and queued only for the plain rewrite below;
		// one under a moved root is queued by its new path.
		if (uncheckrefs != null) {
			String unchecked[] = MiscUtils.split(URLDecoder.decode(uncheckrefs, "UTF-8"), ";");
			for (int i = 0; i < unchecked.length; i++) {
				if (unchecked[i].trim().length() == 0)
					continue;
				else {
					if (presentInPaths(unchecked[i], srcPaths)) {
						processXML.add(FilenameUtils.separatorsToUnix(getDestPath(srcPaths, destPaths, destPath, unchecked[i], renameStep)));
					} else {
						processXML.add(unchecked[i]);
					}
				}
			}
		}
		// Every DITA file now under a destination root is queued in processXML, and non-DITA
		// assets are kept aside for property cleanup.
		for (String item : Arrays.asList(srcPaths)) {
			String itemdestPath = FilenameUtils.separatorsToUnix(getDestPath(srcPaths, destPaths, destPath, item, renameStep));
			if (itemdestPath.endsWith("/"))
				itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
			if (filterItem(itemdestPath)) {
				continue;
			}
			Node destNode = JcrUtils.getNodeIfExists(itemdestPath, session);
			if (destNode == null) {
				log.info(
						"Error: dest path {} does not exist exit fix path links. error occurred while fixing {}",
						itemdestPath, item);
				return null;
			}
			NodeIterator nodes = getAllAssetNodes(itemdestPath,session);
			while (nodes.hasNext()) {
				Node node = nodes.nextNode();
				String nodePath = node.getPath();
				if (nodePath.contains(JcrConstants.JCR_CONTENT))
					continue;

				if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(nodePath))) {
					nonditaAssets.add(nodePath);
					continue;
				}
				processXML.add(nodePath);
			}
		}

		// Backward files are patched with b false; each successful fixLinks removes its file from
		// processXML, and a failed one puts it back.
		for (String ref : backardRefSet) {
			if (backardRefSet.isEmpty())
				break;
			if (ref.trim().length() == 0)
				continue;
			fixLinks(ref, srcPaths, destPaths, destPath, renameStep, false, processXML, errors);
		}

		// Forward files are patched only when they lie under a moved root, with b true, since
		// their own relative links need rebasing.
		for (String ref : forwardRefSet) {
			if (forwardRefSet.isEmpty())
				break;
			if (ref.trim().length() == 0 || !presentInPaths(ref, srcPaths))
				continue;
			fixLinks(ref, srcPaths, destPaths, destPath, renameStep, true, processXML, errors);
		}

		// Files left in processXML are rewritten with their own content plus a trailing space and
		// a fresh jcr:lastModified, so each is stored anew even without link changes; a failure is
		// logged and the loop goes on.
		for (String path : processXML) {
			if (path.trim().length() == 0)
				continue;
			try {
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
				String data = NodeUtils.getJCRDataAsString(session.getNode(path + "/jcr:content/renditions/original/jcr:content"));
				session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified",
						new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX").format(new Date()));
				session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data",
						data.concat(" "));
				// Excluded properties are stripped here only when no sub-operation was given.
				if(StringUtils.isBlank(subop)){
					Node jcrNode = session.getNode(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT));
					removeExcludedAssetProperties(jcrNode, path);
				}
				session.save();
			} catch (Exception e) {
				log.info("Error: Unable to process backref path {}. Backref link may be broken.", path);
			}
		}

		removeExcludedPropertiesForNonDitaAssets(nonditaAssets, session);

		return errors;
	}

	// Strips excluded properties from each non-DITA asset and saves per asset, so one failure does
	// not block the rest.
	protected void removeExcludedPropertiesForNonDitaAssets(HashSet<String> nonditaAssets, Session session ) {
		for (String path: nonditaAssets) {
			if(path.trim().isEmpty())
				continue;
			try {
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
				Node jcrNode = session.getNode(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT));
				removeExcludedAssetProperties(jcrNode, path);
				session.save();
			} catch (Exception e) {
				log.info("Error: Unable to remove excluded properties for non-dita asset {}", path);
			}
		}
	}

	// Reads the patch parameters from the request, URL-decoding each, and runs fixPathLinksImpl
	// with the request's session. A missing srcPaths, destPath, forwardRefs or backwardRefs makes
	// decode throw, which is rethrown as ApplicationException; the returned error map is
	// discarded.
	public void fixPathLinks(SlingHttpServletRequest request) throws ApplicationException {
		try {
			String srcPaths = URLDecoder.decode(request.getParameter("srcPaths"), "UTF-8");
			boolean renameStep = Boolean.valueOf(request.getParameter("rename"));
			String destPath = URLDecoder.decode(request.getParameter("destPath"), "UTF-8");
			String subop = request.getParameter("subop") != null ? URLDecoder.decode(request.getParameter("subop"), "UTF-8")
					: null;
			String destPaths = request.getParameter("destPaths") != null
					? URLDecoder.decode(request.getParameter("destPaths"), "UTF-8")
					: "";
			String allassets = request.getParameter("allassets") != null
					? URLDecoder.decode(request.getParameter("allassets"), "UTF-8")
					: "";
			// Passed on undecoded; fixPathLinksImpl decodes it itself.
			String uncheckedbackwardRefs = request.getParameter("uncheckedbackwardRefs");
			String forwardRefs = URLDecoder.decode(request.getParameter("forwardRefs"), "UTF-8");
			String backwardRefs = URLDecoder.decode(request.getParameter("backwardRefs"), "UTF-8");
			Session session = request.getResourceResolver().adaptTo(Session.class);
			fixPathLinksImpl(session, srcPaths, renameStep, destPath, subop, destPaths, allassets, forwardRefs,
					backwardRefs, uncheckedbackwardRefs);
		} catch (Exception e) {
			throw new ApplicationException("Failed to Fix links",e);
		}
	}

	// Sends one version move event listing each asset's old and new path as mapped by getDestPath,
	// and nothing for an empty list. EventAdmin.sendEvent delivers synchronously, so handlers run
	// before this returns; any failure is only logged.
	private void patchVersions(String[] allassets, String[] srcPaths, String[] destPaths, String destPath,
			boolean renameStep) {
		JSONArray arr = new JSONArray();
		try{
			for (int i = 0; i < allassets.length; i++) {
				String oldPath = allassets[i];
				String newPath = getDestPath(srcPaths, destPaths, destPath, oldPath, renameStep);
				newPath = FilenameUtils.separatorsToUnix(newPath);
				try {
					JSONObject obj = new JSONObject();
					obj.put("oldPath", oldPath);
					obj.put("newPath", newPath);
					arr.put(obj);
				} catch (Exception e) {
					log.error("Unable to send move event for paths {} : {}", oldPath, newPath);
				}

			}
			if (arr.length() == 0)
				return;

			Map<String, String> properties = new HashMap<String, String>();
			properties.put("path", "/fmdita/operation/move");
			properties.put("MOVE_MAP", arr.toString());

			Event moveEvent = new Event("com/adobe/fmdita/postprocess/version/move", properties);

			eventAdmin.sendEvent(moveEvent);
			log.info("Move event sent with move mapping {} ", arr);
		}catch(Exception e){
			log.error("Unable to patch versions due to {}",e.getMessage());
		}
	}

	// These overloads default errors to a new map and isForTemplate to false; the void ones drop
	// the success result and the collected errors.
	public void fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep,
			boolean b, HashSet<String> processXML) {
		fixLinks(ref, srcPaths, destPaths, destPath, renameStep, b, processXML, new HashMap<String, String>(), false);
	}

	public void fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep,
			boolean b, HashSet<String> processXML ,boolean isForTemplate) {
		fixLinks(ref, srcPaths, destPaths, destPath, renameStep, b, processXML, new HashMap<String, String>(), isForTemplate);
	}

	public boolean fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep,
			boolean b, HashSet<String> processXML, HashMap<String, String> errors){
		return fixLinks(ref, srcPaths, destPaths, destPath, renameStep, b, processXML, errors, false);
	}

	// Rewrites one DITA file's href, data, conref and conrefend attributes for the path mapping
	// and stores the result. ref is the file's path before the move; when it lies under a source
	// root it maps to refDest, the location actually read and written. Returns true on success; on
	// failure the error is stored under ref, refDest goes back into processXML so the caller still
	// rewrites it, and false is returned.
	public boolean fixLinks(String ref, String[] srcPaths, String[] destPaths, String destPath, boolean renameStep,
			boolean b, HashSet<String> processXML, HashMap<String, String> errors, boolean isForTemplate){
			// Formatter for setting date in the required format
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX");

		String refDest = ref;
		if (presentInPaths(ref, srcPaths)) {
			refDest = getDestPath(srcPaths, destPaths, destPath, ref, renameStep);
			refDest = FilenameUtils.separatorsToUnix(refDest);
		}

		// Reading and writing go through a service-user session from ClosableState, closed when
		// the block ends.
		try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null)) {
			// The file leaves processXML first because this method saves it itself; the catch
			// re-adds it.
			processXML.remove(refDest);
			Session session = state.getSession();
			// refDest may be a UUID reference, so it is turned into a path before reading.
			Document doc = OpenXml.Open(UuidUtils.getPathFromUUID(refDest, session), repository);
			XPath xPath = XPathFactory.newInstance().newXPath();
			String encoding = doc.getInputEncoding();
			// Only elements carrying at least one of the four attributes are visited; fixAttr
			// leaves attributes an element does not have unchanged.
			String expression = "//*[@href or @conref or @data or @conrefend]";
			NodeList nodelist = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element element = (Element) nodelist.item(i);
				fixAttr(ref, "href", srcPaths, destPaths, destPath, element, refDest, b, renameStep, encoding, isForTemplate, session);
				fixAttr(ref, "data", srcPaths, destPaths, destPath, element, refDest, b, renameStep, encoding, isForTemplate, session);
				fixAttr(ref, CONREF, srcPaths, destPaths, destPath, element, refDest, b, renameStep, encoding, isForTemplate, session);
				fixAttr(ref, CONREFEND, srcPaths, destPaths, destPath, element, refDest, b, renameStep, encoding, isForTemplate, session);
			}
			// The DOM is serialized as a standalone document into a string.
			XMLSerializer serializer = new XMLSerializer();
			StringWriter stringOut = new StringWriter();
			serializer.setOutputCharStream(stringOut);
			OutputFormat format = new OutputFormat();
			format.setStandalone(true);
			serializer.setOutputFormat(format);
			serializer.serialize(doc);
			// The serialized XML plus a trailing space replaces the original rendition's data, and
			// jcr:lastModified is set to now in the same save.
			session.getNode(UuidUtils.getPathFromUUID(refDest, session) + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data",
					stringOut.toString().concat(" "));
			Date now = new Date();
			session.getNode(UuidUtils.getPathFromUUID(refDest, session) + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified",
					df.format(now));
			session.save();
			return true;
		} catch (Exception e) {
			// ref, not refDest, is the error key, matching the names the caller passed in.
			errors.put(ref, e.getMessage());
			processXML.add(refDest);
			log.error("Link patching failed for {}, {}", ref, e.getMessage());
			return false;
		}
	}

	// Rewrites one attribute: the value is decoded, split at '#' into file and fragment, made
	// absolute against ref, mapped to its destination when under a source root, made relative to
	// refDest's folder, encoded, and written back with the fragment. With b false a link outside
	// the moved paths is left untouched.
	private void fixAttr(String ref, String attr, String[] srcPaths, String[] destPaths, String destPath, Element element,
						 String refDest, boolean b, boolean renameStep, String encoding, boolean isForTemplate, Session session) throws UnsupportedEncodingException {
		String href = element.getAttribute(attr);
		String destPathForRef = "";
		String data = null;
		// Values with a URL protocol are left alone; an absent attribute reads as an empty string,
		// fails this test and returns at the blank check below.
		if (checkIfExternal(href))
			return;
		href = URLDecoder.decode(href, encoding);
		if (attr.equals(CONREF) || attr.equals(CONREFEND)) {
			// A conref or conrefend without '#' is left as is; with one, the part after it is kept
			// as the element id.
			if (!href.contains("#"))
				return;
			else {
				data = MiscUtils.split(href, "#")[1];
				href = MiscUtils.split(href, "#")[0];
			}
		} else {
			if ((attr.equals("href") || attr.equals("data")) && href.contains("#")) {
				data = MiscUtils.split(href, "#")[1];
				href = MiscUtils.split(href, "#")[0];
			}

		}
		if (href.trim().length() == 0)
			return;
		// Relative links are resolved against ref, the pre-move location they were written for.
		href = PathUtils.getAbsolutePath(ref, href);
		destPathForRef = href;
		href =  FilenameUtils.separatorsToUnix(href);
		// b true rebases every internal link of a moved file; otherwise only links into moved
		// paths change.
		if (b == true || presentInPaths(href, srcPaths)) {
			if (presentInPaths(href, srcPaths)) {
				href = getDestPath(srcPaths, destPaths, destPath, href, renameStep);
				destPathForRef = href;
			}
			href =  FilenameUtils.separatorsToUnix(href);
			// The new value is made relative to the folder of refDest, the file's post-move
			// location.
			href = PathUtils.getRelativePath(Text.getRelativeParent(refDest, 1), href);
			href =  FilenameUtils.separatorsToUnix(href);
			try {
				// An encoding failure is only logged, and the unencoded relative path is then
				// written.
				href = com.adobe.fmdita.common.PathUtils.encodeUrl(href);
			} catch (URIException e) {
				log.warn(String.format("Unable to encode %s", href), e);
			}
			// Without a fragment only href or data is set; a conref without '#' never reaches this
			// point.
			if (data == null) {
				if (attr.equals("data"))
					element.setAttribute("data", href);
				else
					element.setAttribute("href", href);
			} else {
				if (attr.equals("href")) {
					element.setAttribute("href", href + "#" + data);
				} else if (attr.equals(CONREF)) {
					// For copies made from templates the conref element id is rebased onto the
					// destination topic's container id.
					data = updateConrefIdForTopicsCreatedFromTemplates(isForTemplate, data, destPathForRef, session);
					element.setAttribute(CONREF, href + "#" + data);
				} else if (attr.equals("data")) {
					element.setAttribute("data", href + "#" + data);
				} else if (attr.equals(CONREFEND)) {
					element.setAttribute(CONREFEND, href + "#" + data);
				}
			}
		}
	}

	// Parses the document at a repository path, turning a UUID reference into its path first.
	public Document getDocumentFromRepo(String destPath , Session session) {
		com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, destPath);
        if (ref instanceof UuidReference) {
        	destPath = UuidUtils.getPathFromUUID(destPath, session);
        }
        return DomUtils.getDocumentFromRepoPath(destPath, session, false);
	}

	public DomUtils getDomUtils() {
		return new DomUtils();
	}

	// Returns the container id of a DITA asset, or defaultValue when it is blank; non-DITA assets
	// give an empty string. fixUuidLinks passes the resource path as default, so a topic with no
	// id maps to its own resource.
	public String getContainerIdForDestDocument(String path, Session session, String defaultValue) {
		if(FileUtils.isDitaAsset(path)) {
			Document doc =  getDocumentFromRepo(path, session);
			String id = getDomUtils().getContainerId(doc);
			return StringUtils.isNotBlank(id) ? id : defaultValue;
		} else {
			return "";
		}
	}
	
	public String getContainerIdForDestDocument(Document doc) {	
		return getDomUtils().getContainerId(doc);		
	}
	
	// Replaces the leading id of a conref fragment with the destination document's container id
	// when isForTemplate is set. Example: container 'newt' turns 't1/p2' into 'newt/p2' and 't1'
	// into 'newt'; a blank container id, a null session or an unreadable document keeps data
	// unchanged.
	public String updateConrefIdForTopicsCreatedFromTemplates(boolean isForTemplate, String data, String destPath, Session session) {
		if(isForTemplate && session != null) {
			log.debug("updating conref  in destination {} since copied from template the id {}  needs to be updated", destPath, data);;
			Document doc = getDocumentFromRepo(destPath, session);
			if(doc != null) {
				String containerID =  getContainerIdForDestDocument(doc);
				log.debug("parent container id for {} is {}", destPath, containerID);;
				if(data.contains("/")) {
					String updatedData =  StringUtils.isNotBlank(containerID) ? containerID.concat(data.substring(data.indexOf("/"))) : data;
					data = updatedData;
					log.debug("for nested path the new id is updated to {} in the destination {}", data, destPath);;
				}else {
					data = StringUtils.isNotBlank(containerID) ? containerID : data;
					log.debug("in a simple path the new id is updated to {} in the destination {}", data, destPath);;
				}
			} else {
				log.info("the xml doc could not be returned for {} and keeping original data {}", destPath, data);
			}
		}
		return data;
	}

    // True when path equals one of paths or lies below it; a trailing slash on path is ignored.
    public boolean presentInPaths(String path, String[] paths) {
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		for (int i = 0; i < paths.length; i++) {
			if (checkIfPresent(path, paths[i]))
				return true;
		}
		return false;
	}

	// Prefix test on whole path segments: '/a/b/c' is under '/a/b' because the remainder '/c'
	// starts with '/', while '/a/bc' is not, its remainder being 'c'.
	private boolean checkIfPresent(String path1, String path2) {
		if (path1.startsWith(path2)) {
			String replacement = path1.replace(path2, "");
			if (replacement.isEmpty() || replacement.startsWith("/"))
				return true;
		}
		return false;
	}

	// Maps a post-move path back to its source: an exact destination root gives its source root, a
	// path below one gives the source root joined with the relative remainder, and anything else
	// gives null.
	private String getSrcPath(String[] srcPaths, String[] destPaths, String destPath, String ref, boolean renameStep) {
		if (destPaths != null) {
			for (int i = 0; i < destPaths.length; i++) {
				if (ref.equals(destPaths[i]))
					return srcPaths[i];
				else if (checkIfPresent(ref, destPaths[i])) {
					String relPath = PathUtils.getRelativePath(destPaths[i], ref);
					relPath = FilenameUtils.separatorsToUnix(relPath);
					return FilenameUtils.concat(srcPaths[i], relPath);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	// Maps a source path to its destination. With destPaths, the first root that equals or
	// contains srcPath decides. Otherwise a rename places every path relative to the first source
	// under destPath, and other moves take the path relative to the parent of its matching root,
	// so the root folder's own name is kept under destPath. Returns null when nothing matches.
	protected String getDestPath(String[] srcPaths, String[] destPaths, String destPath, String srcPath,
			boolean renameStep) {
		String matchedSrcPath = null;
		if (destPaths != null) {
			// Map each destPath with the corresponding srcPath and find the relative path.
			for (int i = 0; i < srcPaths.length; i++) {
				if (srcPath.equals(srcPaths[i])) {
					return FilenameUtils.separatorsToUnix(destPaths[i]);
				} else if (checkIfPresent(srcPath, srcPaths[i])) {
					String relPath = PathUtils.getRelativePath(srcPaths[i], srcPath);
					relPath = FilenameUtils.separatorsToUnix(relPath);
					return FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPaths[i], relPath));
				}
			}
		}

		if (renameStep) {
			// Check if file/folder is being dropped on itself.
			if (srcPaths[0].equals(srcPath))
				return destPath;
			String relPath = PathUtils.getRelativePath(srcPaths[0], srcPath);
			relPath = FilenameUtils.separatorsToUnix(relPath);
			return FilenameUtils.concat(destPath, relPath);
		}

		for (int i = 0; i < srcPaths.length; i++) {
			if (srcPath.equals(srcPaths[i]) || checkIfPresent(srcPath, srcPaths[i])) {
				matchedSrcPath = srcPaths[i];
				break;
			}
		}
		if (matchedSrcPath == null) {
			return null;
		}
		// Text.getRelativeParent(root, 1) is the root's parent, so for root '/content/dam/a' the
		// path is taken relative to '/content/dam'.
		String relPath = PathUtils.getRelativePath(Text.getRelativeParent(matchedSrcPath, 1), srcPath);
		relPath = FilenameUtils.separatorsToUnix(relPath);
		String temp = relPath;
		String res = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destPath, temp));
		// A trailing slash is dropped so results compare equal to node paths.
		if (res.endsWith("/")) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	// Builds a JSON reuse report for the .xml and .dita assets under folderpath: per topic the
	// distinct maps and topics including it, its size, state and reuse count, plus totals, the
	// most reused topic and the average reuse. Returns null if any step fails.
	public String handleGetReuseReport(Session session, String folderpath) {
		Map<String, Object> metadata = new HashMap<String, Object>();
		List<Map<String, Object>> topicList = new ArrayList<Map<String, Object>>();
		String reference = null;
		String metadatajson = null;
		try {
			QueryManager queryManager = session.getWorkspace().getQueryManager();
			// folderpath is placed inside the JCR-SQL2 brackets as is, so it must be a valid
			// absolute path.
			String sqlStatement = "SELECT * FROM [dam:Asset] WHERE ISDESCENDANTNODE([" + folderpath
					+ "]) AND (Name() LIKE '%.xml' OR Name() LIKE '%.dita')";
			Query query = queryManager.createQuery(sqlStatement, Query.JCR_SQL2);
			QueryResult result = query.execute();
			NodeIterator nodeIter = result.getNodes();
			JSONObject jsonObject = new JSONObject();
			// Starting at 1 means a topic becomes the most used only when at least two places
			// include it.
			int maxRef = 1;
			String maxusedTopic = new String();
			String maxusedTopicLink = new String();
			int totalTopics = 0;
			int reusedInstances = 0;
			int notIncludedTopic = 0;
			int includedTopics = 0;

			while (nodeIter.hasNext()) {

				totalTopics++;
				// These counters are per topic and reset here; only totalTopics and
				// reusedInstances carry across topics.
				notIncludedTopic = 0;
				includedTopics = 0;
				Map<String, Object> topic = new HashMap<String, Object>();
				Node topicnode = nodeIter.nextNode();
				Node jcrNode = topicnode.getNode("jcr:content");
				Node payloadNode = topicnode.getNode("jcr:content/renditions/original/jcr:content");
				// Fetch size of binary property
				Binary bin = payloadNode.getProperty("jcr:data").getBinary();
				long topic_size = bin.getSize();
				bin.dispose();

				String path = topicnode.getPath();

				List<Map<String, String>> topicReferences = new ArrayList<Map<String, String>>();
				List<com.adobe.fmdita.postprocess.Reference> inrefs = ReferenceManagement.getInrefs(path, session);

				List<Value> conrefValues = new ArrayList<Value>();
				List<Value> values = new ArrayList<Value>();

				HrefAdapter hrefAdapter = new HrefAdapter(path, session, RefType.INREF, false);
				ConrefAdapter conrefAdapter = new ConrefAdapter(path, session, RefType.INREF, false);
				hrefAdapter.adapt(inrefs, values);
				conrefAdapter.adapt(inrefs, conrefValues);
				Set<String> refset = new HashSet<String>();

				// refset drops repeated referring files across both the href and the conref values
				// of this topic.
				for (Value value : values) {
					reference = value.toString();
					if (refset.contains(reference)) {
						continue;
					}
					refset.add(reference);
					if (reference.endsWith(".ditamap")) {
						Map<String, String> referencedDitamap = new HashMap<String, String>();
						if (session.nodeExists(reference)) {
							String ditamapPath = "/libs/fmdita/report/report.html" + reference;
							referencedDitamap.put("title", FilenameUtils.getName(reference));
							referencedDitamap.put("path", ditamapPath);
							if (Environment.isUUID()) {
								referencedDitamap.put("uuid", UuidUtils.getUUID(reference, session));
								referencedDitamap.put("title",referencedDitamap.get("title") + "(" + UuidUtils.getUUID(reference, session) + ")");
							}
							includedTopics++;
							topicReferences.add(referencedDitamap);
						}

					} else {

						Map<String, String> referencedTopic = new HashMap<String, String>();
						if (session.nodeExists(reference)) {
							Node reftopic = session.getNode(reference);

							Node topicJcrNode = reftopic.getNode("jcr:content");

							// A referring topic whose fmditaXrefs names this topic only links to
							// it, so it is counted in notIncludedTopic and not as an inclusion.
							if (isXref(topicJcrNode, topicnode)) {
								notIncludedTopic++;
								continue;
							}
							referencedTopic.put("title",
									reftopic.getNode("jcr:content").getProperty("fmditaTitle").getValue().getString());
							referencedTopic.put("path", "/assetdetails.html" + reference);
							includedTopics++;

							if (Environment.isUUID()) {
								referencedTopic.put("uuid", UuidUtils.getUUID(reference, session));
								referencedTopic.put("title",referencedTopic.get("title") + "(" + UuidUtils.getUUID(reference, session) + ")");
							}

							topicReferences.add(referencedTopic);
						}

					}

				}

				// Conref values are compared without their bookmark, so several conrefs from one
				// file count once.
				for (Value value : conrefValues) {
					reference = PathUtils.getURLWithoutBookmark(value.toString());
					if (refset.contains(reference)) {
						continue;
					}
					refset.add(reference);
					if (reference.endsWith(".ditamap")) {

						Map<String, String> referencedDitamap = new HashMap<String, String>();

						if (session.nodeExists(reference)) {
							String ditamapPath = "/libs/fmdita/report/report.html" + reference;
							referencedDitamap.put("title", FilenameUtils.getName(reference));
							referencedDitamap.put("path", ditamapPath);
							if (Environment.isUUID()) {
								referencedDitamap.put("uuid", UuidUtils.getUUID(reference, session));
								referencedDitamap.put("title",referencedDitamap.get("title") + "(" + UuidUtils.getUUID(reference, session) + ")");

							}
							includedTopics++;
							topicReferences.add(referencedDitamap);
						}

					} else {

						Map<String, String> referencedTopic = new HashMap<String, String>();
						if (session.nodeExists(reference)) {
							Node reftopic = session.getNode(reference);

							Node topicJcrNode = reftopic.getNode("jcr:content");

							if (isXref(topicJcrNode, topicnode)) {
								notIncludedTopic++;
								continue;
							}
							referencedTopic.put("title", MiscUtils.getTitle(reference, session));
							referencedTopic.put("path", "/assetdetails.html" + reference);
							includedTopics++;

							if (Environment.isUUID()) {
								referencedTopic.put("uuid", UuidUtils.getUUID(reference, session));
								referencedTopic.put("title",referencedTopic.get("title") + "(" + UuidUtils.getUUID(reference, session) + ")");

							}
							topicReferences.add(referencedTopic);
						}
					}
				}
				// Only inclusions count: a topic included in three places reports timesused 2 and
				// adds 2 to reusedInstances.
				int total_values = includedTopics;

				if (total_values > 1) {
					reusedInstances += total_values - 1;
				}
				if (total_values > maxRef) {
					maxRef = total_values;
					maxusedTopic = MiscUtils.getTitle(jcrNode.getParent().getPath(), session);
					maxusedTopicLink = "/assetdetails.html" + topicnode.getPath();
				}
				if (total_values > 1) {
					topic.put(TITLE, MiscUtils.getTitle(jcrNode.getParent().getPath(), session));
					topic.put("size", topic_size);
					topic.put("status", DocumentStateUtil.getDocState(topicnode.getPath(), session));
					topic.put("timesused", Integer.toString(total_values - 1));
					topic.put("referencedby", topicReferences);
					topic.put("path", topicnode.getPath());

					if (Environment.isUUID()) {
						topic.put("uuid", UuidUtils.getUUID(topicnode.getPath(), session));
					}

					topicList.add(topic);
				}

			}
			// Average reuse is an integer percentage of reuses per topic: 3 reuses over 4 topics
			// gives 300 / 4 = 75, written '75%'; with no topics it stays 0.
			int averageReuse = 0;
			if(totalTopics > 0) {
			 averageReuse = (reusedInstances * 100) / totalTopics;
			}
			if (reusedInstances < 0) {
				reusedInstances = 0;
				averageReuse = 0;
			}
			String averageReuseStr = Integer.toString(averageReuse) + "%";
			metadata.put("topicList", topicList);
			metadata.put("maxusedTopic", maxusedTopic);
			metadata.put("maxusedTopicLink", maxusedTopicLink);
			metadata.put("reusedInstances", reusedInstances);
			metadata.put("totalTopics", totalTopics);
			metadata.put("averageReuse", averageReuseStr);

			// Convert the report metadata to a JSON string for the client
			Gson gson = new Gson();
			metadatajson = gson.toJson(metadata);
			return metadatajson;

		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return metadatajson;

	}

	// True when the referring topic's fmditaXrefs property names topicnode's path. Each value is
	// cut to end at its first '.xml' or '.dita' extension, dropping its first character, before
	// comparing; a missing property is logged and gives false.
	private Boolean isXref(Node topicJcrNode, Node topicnode) {

		try {

			Value[] xrefs = getValueArr(topicJcrNode.getProperty("fmditaXrefs"));

			for (Value xref : xrefs) {
				String xrefPath = xref.toString();

				if (xrefPath.contains(".xml"))
					xrefPath = xrefPath.substring(1, xrefPath.indexOf(".xml") + 4);

				if (xrefPath.contains(".dita"))
					xrefPath = xrefPath.substring(1, xrefPath.indexOf(".dita") + 5);

				if (xrefPath.equals(topicnode.getPath())) {
					return true;
				}

			}

			return false;

		} catch (Exception e) {
			log.error(e.getMessage());
		}

		return false;
	}

	// Flattens reuse-report rows for CSV: each row's path moves to a 'file' entry and its
	// referencedby list becomes one ';'-joined string of repository paths, with '(uuid)' appended
	// in UUID mode. Rows are changed in place, and on any failure the input array is returned,
	// including rows already changed.
	public JSONArray prepareforCSV(JSONArray jsonArray) {
		JSONArray modifiedArray =  new JSONArray();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String filepath = jsonObject.getString("path");
				jsonObject.remove("path");
				// JSONObject.append stores the value inside a JSONArray, so 'file' holds a
				// one-element array.
				jsonObject.append("file", filepath);
				JSONArray temp = jsonObject.getJSONArray(REFERENCEDBY);
				StringBuilder result = new StringBuilder();
				for (int j = 0; j < temp.length(); j++) {
					JSONObject tempObj = temp.getJSONObject(j);
					String referencePath = tempObj.getString("path");
					// Link paths such as '/assetdetails.html/content/dam/t.dita' are cut to
					// '/content/dam/t.dita'; a path without '/content/dam/' makes substring throw
					// and sends the whole call to the catch.
					referencePath = referencePath.substring(referencePath.indexOf("/content/dam/"));
					if (Environment.isUUID()) {
						referencePath += "(" + tempObj.getString("uuid") + ")";
					}
					
					if (j != 0)
						result.append(";");
					result.append(referencePath);
				}
				jsonObject.remove(REFERENCEDBY);
				jsonObject.append(REFERENCEDBY, result);
				modifiedArray.put(jsonObject);
			}
			return modifiedArray;
		} catch (Exception e) {
			log.error(e.getMessage());
			return jsonArray;
		}
	}

	// Updates review records after a copy or move, pairing srcPaths[i] with destPaths[i]. When
	// only the destination exists, each asset's review workflows are re-pointed to the new path
	// and the review path index is updated; when both exist, the copies lose review and status
	// properties, get their profile's start state and drop baseline settings. writer, when given,
	// receives a line for each asset with workflows.
	public void fixReviewLinks(String[] srcPaths, String[] destPaths, String dest_path, boolean rename, PrintWriter writer) {

		try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null)) {

			Session session = state.getSession();
			for (int i = 0; i < srcPaths.length; i++) {
				String srcPath = srcPaths[i];
				String destPath = destPaths[i];
				// 1 when both paths exist, 0 when only the destination exists, -1 otherwise, which
				// does nothing.
				int flag = 0;
				if (nodeExists(srcPath, session) && nodeExists(destPath, session)) {
					flag = 1;
				} else if (!nodeExists(srcPath, session) && nodeExists(destPath, session)) {
					flag = 0;
				} else {
					flag = -1;
				}
				if (flag == 0) {
					String itemdestPath = destPath;
					if (itemdestPath.endsWith("/"))
						itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
					if (filterItem(itemdestPath)) {
						continue;
					}
					NodeIterator nodes = getAllAssetNodes(itemdestPath,session);
					// The review path index under /var/dxml/reviews/paths is a BTree whose
					// properties are keyed by escaped asset paths and hold JSON with a
					// reviewWorkflows array.
					BTree btree = new BTree(session.getNode("/var/dxml/reviews/paths"));
					while (nodes.hasNext()) {
						try {
							Node node = nodes.nextNode();
							if (node.getPath().contains(JcrConstants.JCR_CONTENT))
								continue;
							// Review workflows are recorded under the pre-move path, found here
							// with getSrcPath.
							String pathSrc = FilenameUtils.separatorsToUnix(getSrcPath(srcPaths, destPaths, dest_path, node.getPath(), rename));
							String[] reviewWorkflows = NodeUtils.getReviewWorkflows(pathSrc, session);
							JSONObject obj = new JSONObject();
							JSONArray arr = new JSONArray();
							if (reviewWorkflows.length > 0 && writer != null) {
								writer.println("Fixing review workflows for path " + node.getParent().getPath());
								writer.flush();
							}
							// A workflow that fails to update is logged and its pending changes
							// discarded; the others are still processed.
							for (String reviewWorkflow : reviewWorkflows) {
								try {
									arr.put(reviewWorkflow);
									fixReviewWorkflow(reviewWorkflow, pathSrc, node.getPath(), session);
								} catch (Exception e) {
									log.error("Unable to fix review workflow path for link {} due to {}", destPath, e.getMessage());
									session.refresh(false);
								}
							}
							obj.put("reviewWorkflows", arr);

							// Update review paths for new location
							String escapedPath = Text.escapeIllegalJcrChars(node.getPath());
							// The new path's index entry is created as '{}' if missing, then set
							// to the workflow list.
							Node btreenode = btree.getBTreeNodeForKey(escapedPath);
							if (!btreenode.hasProperty(escapedPath)) {
								btree.addPropertyToNode(btreenode, escapedPath,
										session.getValueFactory().createValue(new JSONObject("{}").toString()));
							}
							javax.jcr.Property prop = btree.getProperty(escapedPath);
							prop.setValue(obj.toString());

							// Clear review workflows at the old location
							escapedPath = Text.escapeIllegalJcrChars(pathSrc);
							// The old path's entry is kept but its reviewWorkflows array is
							// emptied.
							btreenode = btree.getBTreeNodeForKey(escapedPath);
							if (!btreenode.hasProperty(escapedPath)) {
								btree.addPropertyToNode(btreenode, escapedPath,
										session.getValueFactory().createValue(new JSONObject("{}").toString()));
							}
							prop = btree.getProperty(escapedPath);
							obj.put("reviewWorkflows", new JSONArray("[]"));
							prop.setValue(obj.toString());
							MiscUtils.sessionSave(session, 5000, 0);
						} catch (Exception e) {
							// A failure on one asset discards its unsaved changes, and the loop
							// continues with the next.
							session.refresh(false);
							log.error("Move fix review error {}",e.getMessage());
						}
					}
				} else if (flag == 1) {
					String itemdestPath = destPath;
					if (itemdestPath.endsWith("/"))
						itemdestPath = itemdestPath.substring(0, itemdestPath.length() - 1);
					if (filterItem(itemdestPath)) {
						continue;
					}
					NodeIterator nodes = getAllAssetNodes(itemdestPath,session);
					while (nodes.hasNext()) {
						try {
							Node node = nodes.nextNode();
							String xmlpath = node.getPath();
							if (xmlpath.contains(JcrConstants.JCR_CONTENT) || !XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(xmlpath)))
								continue;
							// Setting a JCR property to null removes it, clearing the copy's
							// review workflows and status.
							node.setProperty("reviewWorkflows", (Value) null);
							node.setProperty("status", (Value) null);

							// Draft is used when the profile lookup throws a RepositoryException;
							// otherwise the profile's start state.
							String docstate = "Draft";
							try{
								Profile p = ProfileService.getProfileByPath(xmlpath, session);
								docstate = p.start;
							}catch(RepositoryException e){
								log.warn("Using default document state Draft during  due to {}",e.getMessage());
							}
							try {
								ProfileService.setdocstates(new String[]{xmlpath}, docstate, session,false);
							}catch(RepositoryException e){
								log.error("Unable to set docstate to start profile state on path {}, {}",xmlpath,e.getMessage());
							}

							// The metadata node gets the state, its baselines child is removed,
							// and each named output stops pointing at a baseline.
							node.getNode(METADATA).setProperty(STATUS_PROPERTY, docstate);
							if(node.getNode(METADATA).hasNode("baselines")){
								node.getNode(METADATA).getNode("baselines").remove();
							}
							if(node.getNode(METADATA).hasNode("namedoutputs")){
								NodeIterator iter = node.getNode(METADATA).getNode("namedoutputs").getNodes();
								while(iter.hasNext()){
									Node _n = iter.nextNode();
									if(_n.hasProperty("fmdita-useBaseline")) _n.setProperty("fmdita-useBaseline", false);
									if(_n.hasProperty("fmdita-baselineName")) _n.setProperty("fmdita-baselineName", "");
								}
							}

							MiscUtils.sessionSave(session, 5000, 0);
						} catch (Exception e) {
							session.refresh(false);
							log.error("Copy fix review/baseline error {}",e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}

	}

	// Any exception, including access denied, counts as absent.
	private boolean nodeExists(String path, Session session) {
		try {
			session.getNode(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Re-points one review workflow from srcPath to destPath in both its data/metaData and
	// metaData nodes. When the workflow's ditamap is srcPath only that property changes; otherwise
	// srcPath is replaced inside the '|'-separated orgTopics. payloadJson, and versionJson on the
	// first node, get a plain text replacement, and on metaData the event at the matching topic
	// index gets the new topicPath.
	private void fixReviewWorkflow(String reviewWorkflow, String srcPath, String destPath, Session session)
			throws RepositoryException {
		Node wfNode = session.getNode(reviewWorkflow);
		Node node = wfNode.getNode("data/metaData");
		int index = -1;
		String orgTopics = node.getProperty(ORG_TOPICS).getString();

		// Update the json payload
		if (!node.hasProperty(DITAMAP) || !node.getProperty(DITAMAP).getString().equals(srcPath)) {

			for (int i = 0; i < MiscUtils.split(orgTopics, "\\|").length; i++) {
				String orgTopic = MiscUtils.split(orgTopics, "\\|")[i];

				if (orgTopic.trim().length() != 0) {
					if (orgTopic.equals(srcPath)) {
						index = i;
						break;
					}
				}
			}
			// String.replace swaps every occurrence, so the whole list is updated in one step.
			node.setProperty(ORG_TOPICS, orgTopics.replace(srcPath, destPath));
		} else {
			node.setProperty(DITAMAP, destPath);
		}
		String payload = node.getProperty(PAYLOAD_JSON).getString();
		String verPayload = node.getProperty("versionJson").getString();
		node.setProperty(PAYLOAD_JSON, payload.replace(srcPath, destPath));
		node.setProperty("versionJson", verPayload.replace(srcPath, destPath));

		// Update Metadata json payload
		node = wfNode.getNode("metaData");
		orgTopics = node.getProperty(ORG_TOPICS).getString();
		index = -1;
		if (!node.hasProperty(DITAMAP) || !node.getProperty(DITAMAP).getString().equals(srcPath)) {

			// The position of srcPath in metaData's orgTopics selects the events child to update;
			// -1 means it is not a listed topic.
			for (int i = 0; i < MiscUtils.split(orgTopics, "\\|").length; i++) {
				String orgTopic = MiscUtils.split(orgTopics, "\\|")[i];

				if (orgTopic.trim().length() != 0) {
					if (orgTopic.equals(srcPath)) {
						index = i;
						break;
					}
				}
			}
			node.setProperty(ORG_TOPICS, orgTopics.replace(srcPath, destPath));
		} else {
			node.setProperty(DITAMAP, destPath);
		}
		payload = node.getProperty(PAYLOAD_JSON).getString();

		node.setProperty(PAYLOAD_JSON, payload.replace(srcPath, destPath));

		if (index != -1) {
			node = node.getNode("events").getNode(Integer.toString(index));
			node.setProperty("topicPath", destPath);
		}

		// Both nodes are saved together here.
		session.save();
	}

    // In UUID mode adds a uuid to each entry of the backwardRefs and forwardRefs lists built by
    // getLinks; both keys must be present, each holding a list of maps with a path.
    public void addGuidLabelsToRefs(HashMap<String, Object> responseMap, Session session){

		if(!Environment.isUUID())
			return;

		for(HashMap<String, Object> backwardRefObj: (List<HashMap<String, Object>>)responseMap.get("backwardRefs")) {
			backwardRefObj.put("uuid", UuidUtils.getUUID((String) backwardRefObj.get("path"), session));
		}
		for(HashMap<String, Object> forwardRefObj: (List<HashMap<String, Object>>)responseMap.get("forwardRefs")) {
			forwardRefObj.put("uuid", UuidUtils.getUUID((String) forwardRefObj.get("path"), session));
		}
	}


	// Bind and unbind pairs for the referenced services; each unbind clears the field only when it
	// still holds the instance being unbound, so a late unbind does not wipe a newer binding.
	protected void bindResolverFactory (ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory (ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindRepository (SlingRepository sRepository) {
		this.repository = sRepository;
	}

	protected void unbindRepository (SlingRepository sRepository) {
		if (this.repository == sRepository) {
			this.repository = null;
		}
	}
	protected void bindEventAdmin (EventAdmin eAdmin) {
		this.eventAdmin = eAdmin;
	}

	protected void unbindEventAdmin (EventAdmin eventAdmin1) {
		if (this.eventAdmin == eventAdmin1) {
			this.eventAdmin = null;
		}
	}
	protected void bindWfService (WorkflowService wfService) {
		this.wfService = wfService;
	}

	protected void unbindWfService (WorkflowService service) {
		if (this.wfService == service) {
			this.wfService = null;
		}
	}

   protected void bindSessionUtils(SessionUtils sessionUtils) {
        this.sessionUtils = sessionUtils;
    }

    protected void unbindSessionUtils(SessionUtils utils) {
        if(this.sessionUtils == utils){
            this.sessionUtils = null;
        }
    }

    protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
		this.reProcessAssetHandler = reProcessAssetHandler;
	}

	protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
		if(this.reProcessAssetHandler == handler) {
			this.reProcessAssetHandler = null;
		}
	}

	protected void bindCheckoutService(AssetCheckoutService assetCheckoutService) {
		this.checkoutService = assetCheckoutService;
	}

	protected void unbindCheckoutService(AssetCheckoutService service) {
		if (this.checkoutService == service) {
			this.checkoutService = null;
		}
	}
}
