/*
 * Converts a DITA DOM tree into JCR content nodes for site output, driven by component mappings
 * that initialize loads from repository XML files, so initialize must run before any conversion.
 * moveXMLToComponents is the recursive entry point: for each DOM element or text node it picks one
 * mapping through getComponentDataList, selectComponent and compareComponent, then creates an
 * nt:unstructured node with that mapping's sling:resourceType. It then fills the node from
 * attributes, text and serialized XML, and recurses into children through processChildren. Link
 * attributes are rewritten to generated page paths with link reference data attached
 * (processInternalPath, processBookMark, setPathProps), and image references are pointed at a
 * chosen rendition, which may be copied into the site's asset version folder. Nodes that end up
 * with no mapped content are removed again. The string-versus-binary size threshold is a static
 * field shared by all instances and is set by initialize.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.dita.ElementUtil;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.PublishReference;
import com.adobe.fmdita.output.PublishReferenceMapper;
import com.adobe.fmdita.output.SiteNodeUtils;
import com.adobe.fmdita.output.helpers.AttributeTranslationInfo;
import com.adobe.fmdita.output.helpers.ComponentData;
import com.adobe.fmdita.output.helpers.DitaComponentMap;
import com.adobe.fmdita.output.helpers.ElementType;
import com.adobe.fmdita.output.helpers.PathResolveRelation;
import com.adobe.fmdita.output.helpers.PropertyMode;
import com.adobe.fmdita.output.helpers.TargetPropertiesInfo;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.dto.PresetPeerLinkItemDto;
import com.adobe.guides.core.dto.PresetPublishContextDto;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.JobCancelledException;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.jackrabbit.value.BinaryValue;
import org.apache.jackrabbit.value.StringValue;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.xpath.CachedXPathAPI;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OSGi component registered as a service under its own class; the two referenced services are
 * injected through the bind and unbind methods at the end of the class.
 */
@Component(metatype = true)
@Service({ DitaTopicParser.class })
@Properties({
	@Property(name = "service.description", value = "Parses Dita topic for generation"),
	@Property(name = "service.vendor", value = "Adobe"),
	@Property(name = "process.label", value = "Dita topic generation parser") })
public class DitaTopicParser
{
    // Rendition used when nothing better exists; copyImageToOutput also appends the source file
    // extension only for this rendition name.
    private static final String ORIGINAL = "original";

    // Appended to an asset or asset version path to reach its renditions folder.
    private static final String JCR_CONTENT_RENDITIONS = "/jcr:content/renditions/";

    // Key looked up in each per-mimetype rendition map to find the rendition configured for site
    // output.
    private static final String AEMSITE = "AEMSITE";
// Appended to the site root; the folder holding copied image renditions, created on first use.
private static final String ASSET_VERSION_COPIES = "/jcr:content/assetversioncopies";

    // Used by setPathProps and updatePeerLinkForV1Presets to write link target data into created
    // link nodes.
    @Reference
	SiteNodeUtils siteNodeUtils;

	// Queried via Job.cancelIfRequired so that a cancelled job stops the traversal part way
	// through.
	@Reference
	OutputJobManager outputJobManager;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	// Name of the DITA class attribute, also reused as the JCR property name for the output class.
	public static final String CLASS = "class";
	private static final String OUTPUT_CLASS_FLAG = "outputclassflag";
	private static final String WRAP_CLASS_PROP = "wrapclass";
	private static final String WRAP_ELEMENT_PROP = "wrapelement";
	private static final String CONTENT_TYPE_KEY = "contentType";
	// contentType value in the XSD JSON that marks an element as mixed content; processChildren
	// forwards text children only for such parents or for parents the JSON does not describe.
	private static final int CONTENT_TYPE_MIXED = 2;

	// Required mapping; the optional overrideMap below is consulted first in getComponentDataList.
	private DitaComponentMap defaultMap;
	private DitaComponentMap overrideMap;

	// Byte length above which text values are stored as binary; static, so the value read by the
	// most recent initialize call applies to every instance, and it is 512 until then.
	private static long STRING_PROPERTY_THRESHOLD = 512;

	// Loads the default mapping and, when a non-empty path is given, the override mapping, then
	// reads the binary threshold config, falling back to 512 when it is absent or not a number. An
	// empty override path leaves any earlier override map in place.
	public void initialize(String _defaultMappingFile, String _overrideMappingFile, Session _session)
			throws ApplicationException
	{
		defaultMap = new DitaComponentMap();
		defaultMap.parseFromRepositoryXML(_defaultMappingFile, _session);

		if (!_overrideMappingFile.equals(""))
		{
			overrideMap = new DitaComponentMap();
			overrideMap.parseFromRepositoryXML(_overrideMappingFile, _session);
		}
		ConfigManagerUtil cfgMgr = (ConfigManagerUtil) OSGIServiceUtil.getService(DitaTopicParser.class,
				ConfigManagerUtil.class);
		// get config for storing short string properties as String or Binary
		STRING_PROPERTY_THRESHOLD = PropertiesUtil.toLong(cfgMgr.getConfig("output.savebinary.threshold"), 512);
	}

	// Returns the full text, including nested markup text, of the first direct child element named
	// title; deeper title elements are not searched and the result is empty when there is none.
	public String getTopicTitle(Node docNode)
	{
		String topicTitle = "";
		NodeList children = docNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child instanceof Element)
			{
				if (child.getNodeName().equals("title"))
				{
					topicTitle = child.getTextContent();
					break;
				}
			}
		}
		return topicTitle;
	}

	// Collects candidate mappings by node name and, for elements, also by class attribute with its
	// leading sign stripped. The override map wins whenever it yields at least one candidate; the
	// default map is used only when the override map is missing or yields nothing. Text nodes are
	// matched by node name alone, for example "#text". The list may come back empty, which
	// moveXMLToComponents treats as nothing to do.
	private List<ComponentData> getComponentDataList(Node ditaNode, String nodeName, short ditaNodeType)
	{
		List<ComponentData> componentDataList = null;
		String classVal = null;
		if (ditaNodeType == Node.ELEMENT_NODE)
			classVal = ((Element) ditaNode).getAttribute(CLASS);
		if (overrideMap != null)
		{
			componentDataList = overrideMap.getComponentByElementName(nodeName);
			if (ditaNodeType == Node.ELEMENT_NODE)
				componentDataList.addAll(overrideMap.getComponentByClass(NodeUtils.getClassWithoutSign(classVal)));
		}
		if (componentDataList == null || componentDataList.isEmpty())
		{
			componentDataList = defaultMap.getComponentByElementName(nodeName);
			if (ditaNodeType == Node.ELEMENT_NODE)
				componentDataList.addAll(defaultMap.getComponentByClass(NodeUtils.getClassWithoutSign(classVal)));
		}
		return componentDataList;
	}

	// Returns true when second should replace the current best first. A null first, or a first
	// with a shorter class name, always loses, since a longer class name is more specific. With
	// equal lengths, a second whose sign character matches the start of the node's class beats a
	// first whose sign does not. Otherwise, at equal length, the longer or equal xPath wins.
	// Example: node class "- topic/p ", first "+ topic/p", second "- topic/p": lengths are equal,
	// first's "+" does not match and second's "-" does, so the result is true.
	private boolean compareComponent(ComponentData first, ComponentData second, Node ditaNode)
	{
		String className = "";
		if (ditaNode.getNodeType() == Node.ELEMENT_NODE)
			className = ((Element) ditaNode).getAttribute(CLASS);
		boolean bSameSign = ditaNode.getNodeType() == Node.ELEMENT_NODE && !second.className.isEmpty()
				&& className.startsWith(second.className.substring(0, 1));
		boolean bPrevSign = false;
		if (first == null || (first.className.length() < second.className.length())
				|| (first.className.length() == second.className.length()
						&& ((bPrevSign = !first.className.isEmpty()
								&& !className.startsWith(first.className.substring(0, 1))) && bSameSign))
				|| (first.className.length() == second.className.length()
						&& (bSameSign || !bPrevSign)
						&& (first.xPath.length() <= second.xPath
								.length())))
		{
			return true;
		}
		return false;
	}

	// Converts one DOM node and, for composite mappings, its subtree, into a child of node.
	// Returns true when anything was written for it or its descendants. target is the publish type
	// of the caller's node and is compared with the chosen mapping in getParent. Exceptions other
	// than job cancellation are logged and swallowed, and the value reached so far is returned.
	public Boolean moveXMLToComponents(javax.jcr.Node node, Node ditaNode, SiteOutputContext context,
			ComponentData.PublishType target, JSONObject xsdJSON, CachedXPathAPI xPath, Map<String, NodeList> nodeListCache,
			ResourceResolver resolver, FlatteningContext flatteningContext)
	{
		javax.jcr.Session session = (javax.jcr.Session) resolver.adaptTo(javax.jcr.Session.class);
		Boolean nodeChanged = false;
		// Encoding used to URL-decode path attributes; falls back to UTF-8 when the parser
		// recorded none, as for documents built in memory.
		String docEncoding = ditaNode.getOwnerDocument().getInputEncoding();
		docEncoding = docEncoding == null ? "UTF-8" : docEncoding;
		String absTopicPath;
		// Absolute topic path, on disk or in the repository; the repository form is forced to
		// forward slashes because JCR paths use '/'.
		if (context.generatingFromDisk)
		{
			absTopicPath = FilenameUtils.concat(context.baseDiskPath, context.topicRelPath);
		}
		else
		{
			absTopicPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.baseRepoPath, context.topicRelPath));
		}
		// Checked at each node so that cancellation is honoured deep in large trees; the
		// cancellation exception is rethrown below rather than logged.
		Job.cancelIfRequired(outputJobManager.getCurrentJob());

		try
		{
			short ditaNodeType = ditaNode.getNodeType();
			// Comments, processing instructions and other node types produce no output.
			if (ditaNodeType != Node.ELEMENT_NODE && ditaNodeType != Node.TEXT_NODE)
				return nodeChanged;

			String nodeName = ditaNode.getNodeName();

			List<ComponentData> componentDataList = getComponentDataList(ditaNode, nodeName, ditaNodeType);
			if (componentDataList.isEmpty())
			{
				return nodeChanged;
			}
			ComponentData componentData = selectComponent(ditaNode, xPath, nodeListCache, componentDataList);
			if (componentData == null)
			{
				return nodeChanged;
			}
			// Need to swap target node to head Node or Para node
			node = getParent(node, context, target, componentData);
			// A skip mapping creates no node of its own; its children are attached directly to the
			// current parent.
			if ((componentData.skip))
			{
				return processChildren(ditaNode, context, xsdJSON, xPath, nodeListCache, resolver, componentData, nodeChanged,
						node, flatteningContext);
			}
			// DOM names can hold characters JCR forbids, so a valid name that does not clash with
			// existing siblings is derived.
			nodeName = JcrUtil.createValidChildName(node, nodeName);
			javax.jcr.Node newNode = node.addNode(nodeName, "nt:unstructured");
			newNode.setProperty("sling:resourceType", componentData.path);
			// Flattening marks are written before any children exist, because each child's
			// handleFlattening reads its parent's mark.
			handleFlattening(flatteningContext, componentData, newNode);
			// class holds the specialization tails when there are any; otherwise it falls back to
			// the node name, such as "#text" for text nodes.
			String addClass = getOutputClass(ditaNode, ditaNodeType, newNode);
			if (ditaNodeType != Node.ELEMENT_NODE || addClass.isEmpty())
			{
				newNode.setProperty(CLASS, ditaNode.getNodeName());
			}
			if (ditaNodeType == Node.ELEMENT_NODE)
			{
				Element element = (Element) ditaNode;
				NamedNodeMap attrMap = ditaNode.getAttributes();
				if (componentData.attributeTranslationMap != null)
				{
					// Length of the longest class token matched so far by a "-" or "+" rule, so
					// the most specific rule's value wins; an equal length lets the later entry
					// overwrite.
					int matchedClassLen = 0;
					for (Map.Entry<String, AttributeTranslationInfo> entry : componentData.attributeTranslationMap.entrySet())
					{
						Job.cancelIfRequired(outputJobManager.getCurrentJob());
						String attrName = entry.getKey();
						AttributeTranslationInfo info = entry.getValue();
						Node attrNode = attrMap.getNamedItem(attrName);
						if (info != null)
						{
							if (attrNode != null)
							{
								String attrValue = attrNode.getNodeValue();
								// Only relative paths are resolved; absolute URLs and absolute
								// paths are stored as given.
								if (info.isPath && (!PathUtils.isAbsoluteURL(attrValue)) && (!PathUtils.isAbsolutePath(attrValue)))
								{
									attrValue = processInternalPath(ditaNode, context, session, absTopicPath, docEncoding, newNode,
											element, info, attrNode, attrValue);
								}

								// IF TITLE/TOPIC contains an image, update the image rendition
								if ("image".equals(nodeName))
								{
									// Decoded so that it matches dependency map keys; when the map
									// yields a different version path, processImage copies that
									// rendition and returns the copy's path.
									String repoPath = URLDecoder.decode(attrValue, docEncoding);
									// trying to version image path which ever found in depMap
									String versionPath = context.DepMap.containsKey(repoPath) ? context.DepMap.get(repoPath)
											: repoPath;
									String targetPath = context.targetRoot;
									attrValue = processImage(resolver, docEncoding, newNode, attrValue, versionPath, targetPath, true);
								}

								// Cross references also get fileReference with the resolved path.
								if ("xref".equals(nodeName) && "href".equals(attrName))
								{
									newNode.setProperty("fileReference", attrValue);
								}
								newNode.setProperty(info.to, attrValue);
								nodeChanged = true;
							}
							else
							{
								// A "%" rule writes a constant when the attribute is absent, e.g.
								// from "%note" the value "note".
								if (info.from.startsWith("%"))
								{
									String attrValue = info.from.substring(1);
									newNode.setProperty(info.to, attrValue);
									nodeChanged = true;
								}
								else if ((info.from.startsWith("-") || info.from.startsWith("+")) && !info.value.isEmpty())
								{
									String attrValue = info.value;
									String classVal = element.getAttribute(CLASS);
									if (classVal.contains(info.from) && matchedClassLen <= info.from.length())
									{
										newNode.setProperty(info.to, attrValue);
										matchedClassLen = info.from.length();
										nodeChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// Text mapping runs for every node type, so text nodes get their content stored here.
			if (componentData.targetPropsMap != null)
			{
				nodeChanged = mapTextData(ditaNode, context, session, componentData, nodeChanged, newNode);
			}
			// Composite mappings recurse; children OR their results into nodeChanged, so a parent
			// is kept when any descendant wrote content.
			if (componentData.type == ElementType.COMPOSITE)
			{
				nodeChanged = processChildren(ditaNode, context, xsdJSON, xPath, nodeListCache, resolver, componentData,
						nodeChanged, newNode, flatteningContext);
			}
			// Attribute copying and XML serialization apply to elements only, since serializeXML
			// casts to Element.
			if (ditaNodeType == Node.ELEMENT_NODE)
			{
				nodeChanged = serializeXML(ditaNode, componentData, nodeChanged, newNode);
			}
			// sling:resourceType, class and flattening marks do not count as content; a node with
			// nothing else is removed.
			if (!nodeChanged)
				newNode.remove();
		}
		catch (JobCancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.warn("Error: ",e);
		}

		return nodeChanged;
	}

	// When the mapping's publish type differs from the caller's, Head mappings are attached to
	// context.headNode and Para mappings to context.parNode; any other type keeps the given
	// parent.
	private javax.jcr.Node getParent(javax.jcr.Node node, SiteOutputContext context, ComponentData.PublishType target,
			ComponentData componentData)
	{
		if (target != componentData.pubType)
		{
			if (componentData.pubType == ComponentData.PublishType.Head)
			{
				node = context.headNode;
			}
			else if (componentData.pubType == ComponentData.PublishType.Para)
			{
				node = context.parNode;
			}
		}
		return node;
	}

	// Resolves a relative path attribute. SOURCE resolves against the folder of the source topic
	// in the repository. TARGET splits off the bookmark, resolves the file against the current
	// topic and replaces it with the first generated page for that topic when one exists, then
	// re-appends the processed bookmark. For any other relation path stays null, the attribute
	// value is kept, and setPathProps gets a null source path.
	private String processInternalPath(Node ditaNode, SiteOutputContext context, javax.jcr.Session session, String absTopicPath,
			String docEncoding, javax.jcr.Node newNode, Element element, AttributeTranslationInfo info, Node attrNode,
			String attrValue)
	{
		String path = null;
		String sourceTopicPath = null;
		if (info.pathRelation == PathResolveRelation.SOURCE)
		{
			sourceTopicPath = FilenameUtils.concat(context.baseRepoPath, context.topicRelPath);
			sourceTopicPath = FilenameUtils.separatorsToUnix(sourceTopicPath);
			path = PathUtils.getNodeParentPath(sourceTopicPath);
			path = FilenameUtils.concat(path, attrValue);
		}
		else if (info.pathRelation == PathResolveRelation.TARGET)
		{
			String bookmark = PathUtils.getBookmark(attrValue, true);
			path = PathUtils.getURLWithoutBookmark(attrValue);
			if (!StringUtils.isBlank(bookmark))
			{
				bookmark = processBookMark(context, session, absTopicPath, path, bookmark);
			}
			// A same-topic link that has only a bookmark keeps just the processed bookmark.
			if (path.isEmpty())
			{
				path = bookmark;
			}
			else
			{
				try
				{
					path = URLDecoder.decode(path, docEncoding);
				}
				catch (UnsupportedEncodingException ex)
				{
					log.warn("Error: Cannot decode attribute '{}' from '{}'", new Object[]
					{ attrNode.getNodeName(), ditaNode.getNodeName(), ex });
				}

				// Resolved against the current topic's folder, then made relative to the base path
				// so that it matches topicPageMap keys.
				String targetTopic = FilenameUtils.concat(FilenameUtils.getFullPath(absTopicPath), path);
				targetTopic = PathUtils.getRelativePath(
						context.generatingFromDisk.booleanValue() ? context.baseDiskPath : context.baseRepoPath,
						targetTopic);
				sourceTopicPath = PathUtils.getAbsolutePath(context.baseRepoPath, targetTopic);

				// Keys use '/', so Windows-style separators from disk generation are normalised
				// first.
				List<String> pages = context.topicPageMap.get(FilenameUtils.separatorsToUnix(targetTopic));
				if ((pages != null) && (pages.size() > 0))
				{
					path = pages.get(0);
				}
				// bookmark is null when the link had none, in which case the page path is used
				// alone.
				path = (bookmark != null) ? (new StringBuilder(String.valueOf(path)).append(bookmark).toString()) : path;

			}
		}
		setPathProps(sourceTopicPath, newNode, element, context);
		// path is null when no relation matched, so the original value is returned.
		attrValue = (path != null) ? FilenameUtils.separatorsToUnix(path) : attrValue;
		return attrValue;
	}

	// Rewrites a bookmark to match the ids in generated pages. A bookmark containing '/' has it
	// replaced by '_'. A link to another file is prefixed with that file's container id, and a
	// same-topic link with the current topic's cached id, unless the bookmark already equals that
	// id. substring(1) drops the first character, so "#sec1" with container "t1" becomes
	// "#t1_sec1".
	private String processBookMark(SiteOutputContext context, javax.jcr.Session session, String absTopicPath, String path,
			String bookmark)
	{
		if (bookmark.contains("/"))
		{
			// replacing / with _ in the bookmark
			bookmark = bookmark.replace("/", "_");
		}
		else if (!StringUtils.isBlank(path))
		{
			// Need to add container-id as prefix to bookmark if it differs
			// from topicid
			String refdFile = FilenameUtils.concat(FilenameUtils.getFullPath(absTopicPath), path);
			if (!context.generatingFromDisk)
			{
				refdFile = FilenameUtils.separatorsToUnix(refdFile);
			}
			if (context.defaultContainerIDMap.containsKey(refdFile))
			{
				String containerID = context.defaultContainerIDMap.get(refdFile);
				if (!StringUtils.isBlank(containerID) && !containerID.equals(bookmark.substring(1)))
				{
					bookmark = "#" + containerID + "_" + bookmark.substring(1);
				}
			}
			else
			{
				// Cache miss: the referenced file is parsed once and its id cached, "" when there
				// is none; if parsing yields no document, nothing is cached and the bookmark is
				// unchanged.
				Document doc = getParsedDomForRefFile(context, session, path, refdFile);
				if (doc != null)
				{
					String containerID = getContainerId(doc);
					context.defaultContainerIDMap.put(refdFile, (containerID == null) ? "" : containerID);
					if (!StringUtils.isBlank(containerID) && !containerID.equals(bookmark.substring(1)))
					{
						bookmark = "#" + containerID + "_" + bookmark.substring(1);
					}
				}
			}
		}
		else
		{
			// Same-topic links only read the cache and never parse.
			String selfID = context.defaultContainerIDMap.get(absTopicPath);
			if (!StringUtils.isBlank(selfID) && !selfID.equals(bookmark.substring(1)))
			{
				bookmark = "#" + selfID + "_" + bookmark.substring(1);
			}
		}
		return bookmark;
	}

	// For each target property mapping, writes the node's full text content to the resolved target
	// node. Empty text and unresolvable targets are skipped. Returns true if any write happened,
	// otherwise the incoming value.
	private Boolean mapTextData(Node ditaNode, SiteOutputContext context, javax.jcr.Session session,
			ComponentData componentData, Boolean nodeChanged, javax.jcr.Node newNode) throws RepositoryException
	{
		for (Map.Entry<String, TargetPropertiesInfo> entry : componentData.targetPropsMap.entrySet())
		{
			TargetPropertiesInfo info = entry.getValue();
			if (info != null)
			{
				javax.jcr.Node targetNode = getTargetNodeForText(context, session, newNode, info);
				if (targetNode != null)
				{
					String text = ditaNode.getTextContent();
					if (StringUtils.isNotEmpty(text))
					{
						nodeChanged = addTextDataToTarget(info, targetNode, text);
					}
				}
			}
		}
		return nodeChanged;
	}

	// REPLACE mode, or a property that does not exist yet, stores the text as a single value,
	// binary when it is over the threshold. APPEND with an existing property turns it into a
	// multi-value property with the text added last. Any other mode with an existing property
	// leaves it untouched. Returns true in every case.
	private Boolean addTextDataToTarget(TargetPropertiesInfo info, javax.jcr.Node targetNode, String text)
			throws RepositoryException
	{
		if (targetNode.hasProperty(info.name) && info.mode != PropertyMode.REPLACE)
		{
			if (info.mode == PropertyMode.APPEND)
			{
				String values[] = XUtils.getStringsProperty(targetNode, info.name);
				List<String> existingValues = new ArrayList<String>(values.length);
				existingValues.addAll(Arrays.asList(values));
				existingValues.add(text);
				String newValues[] = new String[existingValues.size()];
				existingValues.toArray(newValues);
				// The single-valued property is removed first, because it cannot be overwritten
				// with an array in place.
				targetNode.setProperty(info.name, (String) null);
				targetNode.setProperty(info.name, newValues);
			}
		}
		else
		{
			Value value = prepareOptimizedValue(text, STRING_PROPERTY_THRESHOLD);
			// Removing first lets the type change between String and Binary, or from multi-valued
			// to single.
			if (targetNode.hasProperty(info.name))
			{
				targetNode.getProperty(info.name).remove();
			}
			targetNode.setProperty(info.name, value);
		}
		return true;
	}

	// A null, empty or "." target means the new node itself. "~rel" resolves under the page's
	// jcr:content, e.g. "~metadata" gives targetPath + "/jcr:content/metadata". A missing node or
	// any other form yields null.
	private javax.jcr.Node getTargetNodeForText(SiteOutputContext context, javax.jcr.Session session, javax.jcr.Node newNode,
			TargetPropertiesInfo info) throws RepositoryException
	{
		javax.jcr.Node targetNode = null;
		if (info.target == null || info.target.isEmpty() || info.target.equals("."))
		{
			targetNode = newNode;
		}
		else if (info.target.startsWith("~"))
		{
			String targetPath = context.targetPath + "/jcr:content";
			String relPath = info.target.substring(1);
			if (relPath != null && !relPath.isEmpty())
			{
				targetPath = FilenameUtils.concat(targetPath, relPath);
			}
			targetPath = FilenameUtils.separatorsToUnix(targetPath);
			if (session.nodeExists(targetPath))
			{
				targetNode = session.getNode(targetPath);
			}
		}
		return targetNode;
	}

	// Stores the common attributes, the serialized XML when xmlProperty is set, the attribute
	// string when attributeProperty is set, and the mapping attributes. Non-short-circuit '|'
	// ensures each step runs even when the result is already true.
	private Boolean serializeXML(Node ditaNode, ComponentData componentData, Boolean nodeChanged, javax.jcr.Node newNode)
			throws RepositoryException
	{
		nodeChanged = nodeChanged | addDitaAttrsAsProp((Element) ditaNode, newNode);
		if (componentData.xmlProperty.length() > 0)
		{
			String serializedContent = serializeNode(ditaNode);
			Value value = prepareOptimizedValue(serializedContent, STRING_PROPERTY_THRESHOLD);
			newNode.setProperty(componentData.xmlProperty, value);
			nodeChanged = true;
		}
		if (componentData.attributeProperty.length() > 0)
		{
			newNode.setProperty(componentData.attributeProperty, serializeNodeMap(ditaNode.getAttributes()));
			nodeChanged = true;
		}
		nodeChanged = nodeChanged | applyMappingAttrs(componentData, newNode);
		return nodeChanged;
	}

	private Boolean processChildren(Node ditaNode, SiteOutputContext context, JSONObject xsdJSON, CachedXPathAPI xPath,
			Map<String, NodeList> nodeListCache, ResourceResolver resolver, ComponentData componentData, Boolean nodeChanged,
			javax.jcr.Node newNode, FlatteningContext flatteningContext) throws JSONException
	{
		// Whitespace-only children are filtered out first; elements are always converted, and text
		// children are dropped under parents whose XSD entry is not mixed content. Children
		// receive this mapping's publish type as their target.
		List<Node> children = ElementUtil.getChildrenFilterUselessWhiteSpace(ditaNode);
		for (Node curChild : children)
		{
			boolean canAddNode = true;
			if (curChild.getNodeType() == Node.TEXT_NODE && xsdJSON != null)
			{
				JSONObject curObj = xsdJSON.optJSONObject(ditaNode.getNodeName());
				// only text nodes under the mixed content nodes are
				// allowed
				if (curObj != null && curObj.getInt(CONTENT_TYPE_KEY) != CONTENT_TYPE_MIXED)
				{
					canAddNode = false;
				}
			}
			if (canAddNode)
			{
				nodeChanged = nodeChanged | moveXMLToComponents(newNode, curChild, context, componentData.pubType, xsdJSON,
						xPath, nodeListCache, resolver, flatteningContext);
			}
		}
		return nodeChanged;
	}

	// Picks a rendition: the original by default, the fixed web rendition when it exists under
	// versionPath, then the libs mapping, then the apps mapping, so apps wins when both apply. If
	// versionPath differs from the decoded path, the rendition is copied and the copy's path
	// returned; otherwise the rendition name is stored on newNode and the path is unchanged.
	// Repository errors are logged and the input value returned.
	public String processImage(ResourceResolver resolver, String docEncoding, javax.jcr.Node newNode, String attrValue,
	    String versionPath, String targetPath, boolean autoSave) throws UnsupportedEncodingException
	{
		try
		{
			String fileName = FilenameUtils.getName(attrValue);
			String renditionUsed = ORIGINAL;
			String repoPath = URLDecoder.decode(attrValue, docEncoding);
			javax.jcr.Session session = (javax.jcr.Session) resolver.adaptTo(javax.jcr.Session.class);
			String webRendition = versionPath + JCR_CONTENT_RENDITIONS + "cq5dam.web.1280.1280.jpeg";
			if (session.nodeExists(URLDecoder.decode(webRendition, docEncoding)))
			{
				renditionUsed = "cq5dam.web.1280.1280.jpeg";
			}
			// Setting rendition for images from apps & library from the
			// configuration
			javax.jcr.Node imageNode = session.getNode(URLDecoder.decode(repoPath, docEncoding));
			// A missing dc:format metadata property throws a RepositoryException, which ends
			// rendition selection through the catch below.
			String mimetype = imageNode.getProperty("jcr:content/metadata/dc:format").getString();
			if (RenditionMapping.remditionMapLibs.containsKey(mimetype))
			{
				HashMap<String, String> outputMap = (HashMap<String, String>) RenditionMapping.remditionMapLibs.get(mimetype);
				renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);
			}
			if (RenditionMapping.remditionMapApps.containsKey(mimetype))
			{
				HashMap<String, String> outputMap = (HashMap<String, String>) RenditionMapping.remditionMapApps.get(mimetype);
				renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);
			}
			if (!versionPath.equals(repoPath))
			{
				attrValue = copyImageToOutput(fileName, renditionUsed, versionPath, targetPath, resolver, autoSave);
			}
			else if (newNode != null)
			{
				newNode.setProperty("rendition", renditionUsed);
			}
		}
		catch (RepositoryException e)
		{
			log.warn("Error: Failed to find rendition for image: {}", attrValue, e);
		}
		return attrValue;
	}

	// Switches to the AEMSITE rendition from the map only if that rendition node exists under
	// versionPath; otherwise keeps the current choice.
	private String getRendition(javax.jcr.Session session, String docEncoding, String renditionUsed, String versionPath,
			HashMap<String, String> outputMap) throws RepositoryException, UnsupportedEncodingException
	{
		if (outputMap.containsKey(AEMSITE))
		{
			String customRendition = outputMap.get(AEMSITE);
			String customRenditionPath = versionPath + JCR_CONTENT_RENDITIONS + customRendition;
			if (session.nodeExists(URLDecoder.decode(customRenditionPath, docEncoding)))
			{
				renditionUsed = customRendition;
			}
		}
		return renditionUsed;
	}

	// Returns the root element's id; for a "dita" wrapper root without one, the id of its first
	// child element; otherwise null. Example: <dita><topic id="t1"> gives "t1".
	private String getContainerId(Document doc)
	{
		Element root = doc.getDocumentElement();
		String containerID = null;
		if (root.hasAttribute("id"))
		{
			containerID = root.getAttribute("id");
		}
		if (containerID == null && root.getNodeName().equals("dita"))
		{
			Node child = root.getFirstChild();
			for (; child != null; child = child.getNextSibling())
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					break;
				}
			if (child != null && ((Element) child).hasAttribute("id"))
			{
				containerID = ((Element) child).getAttribute("id");
			}
		}
		return containerID;
	}

	// Repository mode parses refdFile directly. Disk mode parses refdFile with a base folder built
	// from the repository source topic: the topic's parent, joined with the link path, then that
	// result's parent.
	private Document getParsedDomForRefFile(SiteOutputContext context, javax.jcr.Session session, final String path,
			final String refdFile)
	{
		final Document doc;
		if (!context.generatingFromDisk) // Parse xml from repository
		{
			doc = DomUtils.getDocumentFromRepoPath(refdFile, session, true);
		}
		else
		// Parse DITA xml from Target Disk File system
		{
			String targetPath = FilenameUtils.concat(context.baseRepoPath, context.topicRelPath);
			targetPath = FilenameUtils.separatorsToUnix(targetPath);
			targetPath = PathUtils.getNodeParentPath(targetPath);
			targetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(targetPath, FilenameUtils.separatorsToUnix(path)));
			targetPath = PathUtils.getNodeParentPath(targetPath);
			doc = (Document) DomUtils.getDocumentFromDiskPath(refdFile, targetPath, session, true);
		}
		return doc;
	}

	// Candidates with an xPath are eligible only when the node is in that expression's result set,
	// evaluated from the document root. Those without one are always eligible. The best candidate
	// is chosen by compareComponent, and null is returned when none is eligible.
	private ComponentData selectComponent(Node ditaNode, CachedXPathAPI xPath, Map<String, NodeList> nodeListCache,
			List<ComponentData> componentDataList) throws TransformerException
	{
		ComponentData componentData = null;

		if (!componentDataList.isEmpty())
		{
			for (ComponentData compData : componentDataList)
			{
				if (!compData.xPath.isEmpty())
				{
					// Results are cached by expression text only, so each expression is evaluated
					// once and the cache map must not be shared across documents.
					NodeList selectedNodes = nodeListCache.get(compData.xPath);
					if (selectedNodes == null)
					{
						selectedNodes = xPath.selectNodeList(ditaNode.getOwnerDocument().getDocumentElement(), compData.xPath);
						nodeListCache.put(compData.xPath, selectedNodes);
					}
					for (int i = 0; i < selectedNodes.getLength(); i++)
					{
						if (selectedNodes.item(i).equals(ditaNode))
						{
							if (compareComponent(componentData, compData, ditaNode))
								componentData = compData;
						}
					}
				}
				else if (compareComponent(componentData, compData, ditaNode))
				{
					componentData = compData;
				}
			}
		}
		return componentData;
	}

	// Keeps the part after the last '/' of each class token that contains one, e.g. "- topic/p
	// mydomain/note " gives "p note", and writes it to class when non-empty. Returns "" for text
	// nodes or when there is no class, and the caller then falls back to the node name.
	private String getOutputClass(Node ditaNode, short ditaNodeType, javax.jcr.Node newNode) throws RepositoryException
	{
		String superClass = null;
		String addClass = "";
		if (ditaNodeType == Node.ELEMENT_NODE)
		{
			Element element = (Element) ditaNode;
			if (element.hasAttribute(CLASS))
			{
				superClass = element.getAttribute(CLASS);
				String[] classes = superClass.split(" ");
				for (String classVal : classes)
				{
					if (!classVal.isEmpty() && classVal.contains("/"))
					{
						// keep only the part after the last "/" of each
						// specialized class
						addClass += classVal.substring(classVal.lastIndexOf("/") + 1) + " ";
					}
				}
			}
			addClass = addClass.trim();
			if (!addClass.isEmpty())
			{
				newNode.setProperty(CLASS, addClass);
			}
		}
		return addClass;
	}

	// Attaches link target data according to the element's scope. Local or blank scope stores a
	// reference built from the target uuid, the source uuid and the context id. Peer scope uses
	// the v1 preset lookup or the reference mapper, and falls back to the bare uuid, which
	// resolves to the latest output. Other scopes write nothing. Any failure is logged and
	// ignored.
	private void setPathProps(String path, javax.jcr.Node targetNode, Element ditaNode, SiteOutputContext context)
	{
		try
		{

			PublishReferenceMapper refmapper = context.getPublishReferenceMapper();
			String scope = ditaNode.getAttribute("scope");

			String uuid = UuidUtils.getUUID(path, targetNode.getSession());
			log.debug("Path for peer link {} ", path);
			if ("local".equals(scope) || StringUtils.isBlank(scope))
			{
				log.debug("sourcePath localscope {} ", context.getSourcePath());

				siteNodeUtils.setPathInLinkNodes(targetNode, new PublishReference(uuid,
				    UuidUtils.getUUID(context.getSourcePath(), targetNode.getSession()), context.getContextID()));

			}
			else if ("peer".equals(scope))
			{

				// get the publishcontext of the source's uuid
				// get the publishcontext of the current uuid and it's
				// destination
				// ie. a path if uuid has a destination
				if (context.getPreset().isV1CrossMapSettingEnabled())
				{
					updatePeerLinkForV1Presets(context, ditaNode, uuid, targetNode);
				}
				else
				{
					// Without a mapper there is no reference, so the link resolves to latest.
					PublishReference reference = refmapper != null ? refmapper.getReference(uuid) : null;
					log.debug("Using reference mapper with generation data store peer link for uuid {}", uuid);
					if (reference == null || checkToUseLatest(refmapper, uuid, targetNode.getSession()))
					{
						log.debug("could not find reference this will resolve to latest");
						siteNodeUtils.setPathInLinkNodes(targetNode, uuid);
					}
					else

					{
						log.debug("Found a reference and using the exact details ");
						siteNodeUtils.setPathInLinkNodes(targetNode, reference);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.warn("Error: Failed in setting cross map properties of link ", e);
		}
	}

	// For v1 cross-map presets, looks up a peer link item by the xref id, the target uuid and the
	// source topic uuid in the preset's publish context. The item is used only when it names a map
	// uuid and a preset name or id, and neither it nor the context source asks for latest.
	// Otherwise the bare uuid is stored, resolving to latest output.
	public void updatePeerLinkForV1Presets(SiteOutputContext context, Element ditaNode, String uuid,
			javax.jcr.Node targetNode) throws RepositoryException
	{
		PresetPublishContextDto publishContextDto = context.getPreset().getPublishContext();
		log.debug("Current v1 publish context is {} ",
				publishContextDto != null ? JsonUtils.getInstance().getJson(publishContextDto) : "");
		String xrefid = ditaNode.hasAttribute("id") ? ditaNode.getAttribute("id") : "";
		String sourceTopicPath = FilenameUtils.concat(context.baseRepoPath, context.topicRelPath);
		String uuidSource = UuidUtils.getUUID(FilenameUtils.separatorsToUnix(FilenameUtils.normalize(sourceTopicPath)),
				targetNode.getSession());
		log.debug("Criteria for getting a publish context xrefid {} , uuid {}, uuidOfSource {} for sourceTopic {} ",
				xrefid, uuid, uuidSource, sourceTopicPath);
		PresetPeerLinkItemDto destination = publishContextDto != null
				? publishContextDto.getPeerLinkItemForXref(xrefid, uuid, uuidSource) : null;

		log.debug("PeerLinkDetails if found  {} ",
				destination != null ? JsonUtils.getInstance().getJson(destination) : "");
		if (destination != null && StringUtils.isNotEmpty(destination.getMapUUID())
				&& (StringUtils.isNotEmpty(destination.getPreset()) || StringUtils.isNotEmpty(destination.getPresetid()))
				&& !destination.isUseLatest() && !publishContextDto.getSource().isUseLatest())
		{
			log.debug("using found peerlink destination");
			siteNodeUtils.setPathInLinkNodes(targetNode, destination, context.getPreset().isV1CrossMapSettingEnabled());
		}
		else
		{
			log.debug("using uuid peerlink destination which will resolve to latest");
			siteNodeUtils.setPathInLinkNodes(targetNode, uuid, context.getPreset().isV1CrossMapSettingEnabled());
		}
	}

	// Returns true, meaning use latest output, when there is no reference, when the mapper is set
	// to use latest, or when the referenced map's uuid has no path or no existing node; false only
	// when a pinned map node exists.
	boolean checkToUseLatest(PublishReferenceMapper refmapper, String topicUUID, javax.jcr.Session session)
			throws RepositoryException
	{
		PublishReference reference = refmapper.getReference(topicUUID);
		if (reference != null && !refmapper.isUseLatestOutput())
		{
			String mapId = reference.getMapID();
			String path = UuidUtils.getPathFromUUID(mapId, session);

			if (path == null || !session.nodeExists(path))
			{
				log.warn("Topic with '{}' guid's mapped parent '{}' is not available to be linked", topicUUID, mapId);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	// Copies outputclassflag, wrapelement and wrapclass from the mapping when their values are
	// non-empty; any exception ends the loop, and the changes made so far are reported.
	private boolean applyMappingAttrs(ComponentData componentData, javax.jcr.Node newNode)
	{
		boolean nodeChanged = false;
		String[] propNames =
		{ OUTPUT_CLASS_FLAG, WRAP_ELEMENT_PROP, WRAP_CLASS_PROP };
		String[] propValues =
		{ componentData.outputClassFlag, componentData.wrapElementProp, componentData.wrapClassProp };
		try
		{
			if (!(propNames.length == propValues.length))
			{
				return nodeChanged;
			}
			else
			{
				for (int i = 0; i < propNames.length; i++)
				{
					if (!propNames[i].isEmpty() && !propValues[i].isEmpty())
					{
						newNode.setProperty(propNames[i], propValues[i]);
						nodeChanged = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// do nothing, go on ...
		}
		return nodeChanged;
	}

	// Copies a fixed set of common and conditional-processing attributes verbatim as same-named
	// properties; a failure on one is logged and the rest are still copied.
	private boolean addDitaAttrsAsProp(Element element, javax.jcr.Node newNode)
	{
		boolean bChanged = false;
		String[] commonAttrs =
		{ "xtrc", "outputclass", "id", "xml:lang", "dir" };
		String[] filterAttrs =
		{ "audience", "platform", "product", "rev", "otherprops", "props" };
		String[] attrList = (String[]) ArrayUtils.addAll(commonAttrs, filterAttrs);

		NamedNodeMap attrMap = element.getAttributes();
		if (attrMap == null)
		{
			return bChanged;
		}
		for (String attr : attrList)
		{
			try
			{
				if (element.hasAttribute(attr))
				{
					String attrVal;
					attrVal = element.getAttribute(attr);

					newNode.setProperty(attr, attrVal);
					bChanged = true;
				}
			}
			catch (Exception e)
			{
				log.warn("Exception : {}", e.getMessage());
			}
		}
		return bChanged;
	}

	// A serialization failure yields an empty string, which the caller still stores.
	private static String serializeNode(Node node)
	{
		try
		{
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerProvider.newInstance().newTransformer();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// Produces "name=value|" per attribute in NamedNodeMap order, e.g. id="p1" outputclass="x"
	// gives "id=p1|outputclass=x|"; values are not escaped.
	private static String serializeNodeMap(NamedNodeMap map)
	{
		String retVal = "";
		int len = map.getLength();
		for (int i = 0; i < len; i++)
		{
			Node mapItem = map.item(i);
			retVal += mapItem.getNodeName() + "=";
			retVal += mapItem.getNodeValue() + "|";
		}
		return retVal;
	}

	// Copies the chosen rendition into siteRoot's asset version folder, named by the identifier of
	// versionPath's parent node plus the rendition name, plus the file extension for the original.
	// An existing copy is reused, so each version and rendition pair is stored once. The session
	// is saved only when autoSave is set, and on failure versionPath is returned.
	String copyImageToOutput(String fileName, String customRendition, String versionPath, String siteRoot,
			ResourceResolver resolver, boolean autoSave)
	{
		try
		{
			javax.jcr.Session session = (javax.jcr.Session) resolver.adaptTo(javax.jcr.Session.class);
			javax.jcr.Node versionNode = session.getNode(versionPath).getParent();
			String versionUID = versionNode.getIdentifier();
			String newFileName = versionUID + "." + customRendition;
			if (customRendition.equals(ORIGINAL))
			{
				newFileName = newFileName + "." + FilenameUtils.getExtension(fileName);
			}

			javax.jcr.Node assetVersionCopies = JcrUtils.getOrCreateByPath(siteRoot + ASSET_VERSION_COPIES, "nt:unstructured",
			    session);
			if (!assetVersionCopies.hasNode(newFileName))
			{
				javax.jcr.Node renditions = session.getNode(versionPath + JCR_CONTENT_RENDITIONS);
				javax.jcr.Node dataNode = renditions.getNode(customRendition).getNode("jcr:content");
				String mimeType = dataNode.getProperty("jcr:mimeType").getString();
				InputStream content = dataNode.getProperty("jcr:data").getBinary().getStream();
				JcrUtils.putFile(assetVersionCopies, newFileName, mimeType, content);

				if (autoSave)
					session.save();
			}

			return assetVersionCopies.getNode(newFileName).getPath();
		}
		catch (RepositoryException e)
		{
			log.warn("Error: Failed to copy image version to target path. Using version path: {}", versionPath, e);
		}
		return versionPath;
	}

	// Compares UTF-8 byte length, not character count, with the threshold: 600 bytes with a
	// threshold of 512 gives a BinaryValue, exactly 512 stays a StringValue.
	protected Value prepareOptimizedValue(String value, long threshold)
	{
		byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
		if (valueBytes.length > threshold)
		{
			return new BinaryValue(valueBytes);
		}
		return new StringValue(value);
	}

	// Writes cq:dxml-flatten marks when flattening is enabled. "prevent" marks the node and walks
	// up the ancestors, turning "flatten" and "flatten-inherited" marks into
	// "prevent-by-descendant" until it reaches an ancestor without the property or with another
	// mark. "flatten" marks the node and flags the context. Otherwise the node inherits from its
	// direct parent: "prevent" stays "prevent", any other mark becomes "flatten-inherited", and no
	// parent mark means no property.
	void handleFlattening(FlatteningContext flatteningContext, ComponentData componentData, javax.jcr.Node node)
			throws RepositoryException
	{
		if (flatteningContext.isEnabled())
		{
			boolean doFlattening = componentData.flatten;
			boolean preventFlattening = componentData.preventAncestorFlattening;
			String flattening = null;
			if (preventFlattening)
			{
				flattening = "prevent";
				javax.jcr.Node parent = node;
				while ((parent = parent.getParent()) != null && parent.hasProperty("cq:dxml-flatten"))
				{
					final String mark = parent.getProperty("cq:dxml-flatten").getString();
					boolean isFlattenCandidate = "flatten".equals(mark) || "flatten-inherited".equals(mark);
					if (isFlattenCandidate)
					{
						parent.setProperty("cq:dxml-flatten", "prevent-by-descendant");
					}
					else
					{
						break;
					}
				}
			}
			else if (doFlattening)
			{
				flattening = "flatten";
				flatteningContext.setFlattening(true);
			}
			else
			{
				javax.jcr.Node parent = node.getParent();
				if (parent.hasProperty("cq:dxml-flatten"))
				{
					final String config = parent.getProperty("cq:dxml-flatten").getString();
					flattening = "prevent".equals(config) ? "prevent" : "flatten-inherited";
				}
			}
			if (flattening != null)
			{
				node.setProperty("cq:dxml-flatten", flattening);
			}
		}
	}

	// Bind and unbind pairs for the referenced services; each unbind clears the field only if it
	// still holds that same instance, so a newer binding is kept.
	protected void bindSiteNodeUtils(SiteNodeUtils siteNodeUtils)
	{
		this.siteNodeUtils = siteNodeUtils;
	}

	protected void unbindSiteNodeUtils(SiteNodeUtils utils)
	{
		if (this.siteNodeUtils == utils)
		{
			this.siteNodeUtils = null;
		}
	}

	protected void bindOutputJobManager(OutputJobManager outputJobManager)
	{
		this.outputJobManager = outputJobManager;
	}

	protected void unbindOutputJobManager(OutputJobManager manager)
	{
		if (this.outputJobManager == manager)
		{
			this.outputJobManager = null;
		}
	}
}
