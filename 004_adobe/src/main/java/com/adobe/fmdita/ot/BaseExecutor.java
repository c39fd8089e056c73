/*
 * Base for publish executors that collect the repository files a DITA map depends on and write
 * them to a disk directory for processing. Dependencies are collected in one of three ways: a full
 * breadth-first walk from one document (getFullDependencies), an incremental walk over a change
 * list (getPartialDependencies), or a baseline-driven walk (getFullDependenciesUsingBaseline). The
 * full and partial walks record who-references-whom in referrerMap and referenceList. The baseline
 * walk hands referrerMap to its parser and replaces referenceList with the parser's list.
 * Extraction picks a content stream for each file, may rewrite absolute references to relative
 * ones, and writes the file under a disk path built from commonAncestor or a UUID reference. Most
 * per-file failures are logged and skipped, while content-validation failures raise
 * ContentException.
 */
package com.adobe.fmdita.ot;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.NodeValidator;
import com.adobe.fmdita.common.NodeXrefValidator;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCAbsolutizeAdapter;
import com.adobe.fmdita.ditacore.adapters.TOCExpandAdapter;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.DOMConverter;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.DitaMetadataPropertyDto;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.ContentException;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.core.service.MetadataManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BaseExecutor {

	/**
	 * Repository path of the root map; every walk loads its node through the session, so it must
	 * be set before any dependency call.
	 */
	protected String ditaMapRepoPath = null;
	protected String[] ditaValRepoPath = null;
	/**
	 * User-facing error text; getError returns it, clearErrors empties it, and the baseline walk
	 * appends one line per invalid xref before throwing.
	 */
	protected StringBuffer logBuffer = null;
	protected String outputHistoryPath = null;
	protected Boolean generateSplitPDF = null;
	protected String customTransName = null;
	protected OutputPresets outputpresets = new OutputPresets();
	protected Boolean useBaseline = null;
	protected String baselineName = null;
	protected PublishThreadManager publishThreadManager;
	/**
	 * Repository prefix stripped from source paths to form disk paths; every constructor leaves it
	 * null, so it must hold a value before getDiskPath takes its path branch or updateMetadata
	 * runs.
	 */
	protected String commonAncestor;
	protected String propArgs;
	protected String errorfile;
	/**
	 * Disk directory that receives extracted files; getoutputLocation and updateMetadata read
	 * files under it.
	 */
	protected String diskUniqueDirectory;
	/**
	 * Incremental change list; while it is null, getPartialDependencies returns null instead of a
	 * list.
	 */
	protected IncrementalPublishFilelist fileList;
	protected int processExitValue;
	protected JobInfo executorJobInfo;
	protected Map<String, String> topicPDFMap;
	/**
	 * Read by updateMetadata as output file name to source repository path; it must be non-null
	 * before updateMetadata runs with a non-empty metadataList.
	 */
	protected Map<String, String> depMap;
	/**
	 * Maps a referenced file path, with any fragment removed, to a semicolon-joined list of the
	 * files that reference it, e.g. "/m/t.dita" -> "/m/a.dita;/m/b.dita".
	 */
	protected HashMap<String, String> referrerMap;
	/**
	 * Supplies the DOM parser for each document read in readAsJobsSeeIt, so documents parse with
	 * the profile attached to their node.
	 */
	protected ProfileCache cache;
	/**
	 * Name of the file in the disk output directory that getoutputLocation parses for the "dir:"
	 * and "file:" entries.
	 */
	protected static final String OUTPUTPATHFILE = "outputPath.txt";
	/**
	 * Conref, href, keydef, keyref and resource-only targets collected by the walks and copied out
	 * by the target getters.
	 */
	protected ReferenceList referenceList;
	public static final String UUID = "uuid";
	public static final String DAM_PATH = "damPath";
	public static final String LAST_MODIFIED_BY = "lastModifiedBy";
	public static final String LAST_MODIFIED_TIME = "lastModifiedTime";
	/**
	 * Repository paths treated as the user's selection in an incremental publish; processTocEntry
	 * pulls in TOC neighbours only for these.
	 */
	protected List<String> userFiles;
	protected List<String> allFiles;
	protected String slingHome;
	protected Job job;
	protected Session session;
	protected boolean isStp = false;
	protected final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Property names copied from each file's metadata node into the metadata file; null or empty
	 * makes updateMetadata a no-op.
	 */
	protected String[] metadataList;
	protected ProcessedMapInfo processedMapInfo;
	/**
	 * Together with the UUID environment flag, switches disk naming, metadata GUIDs and, for
	 * HTML5, the content converter to UUID-based forms.
	 */
	protected boolean flattenFiles = false;

	/**
	 * Leaves session, map path and propArgs unset, so the setters must supply at least the session
	 * and map path before a dependency walk.
	 */
	public BaseExecutor() {
		this.cache = new ProfileCache();
		userFiles = new ArrayList<>();
		allFiles = new ArrayList<>();
		referenceList = new ReferenceList();
		referrerMap = new HashMap<>();
		logBuffer = new StringBuffer();
		processedMapInfo = new ProcessedMapInfo();
	}

	public BaseExecutor(String mapPath, String[] ditaValPathList, Boolean generateSplitPDF,
			PublishThreadManager publishThreadManager, String outputHistoryPath, String customTransName,
			Boolean useBaseline, String baselineName, Map<String, Object> propList, Session session) {
		ditaMapRepoPath = mapPath;
		ditaValRepoPath = ditaValPathList;
		this.session = session;
		logBuffer = new StringBuffer("");
		this.publishThreadManager = publishThreadManager;
		this.outputHistoryPath = outputHistoryPath;
		this.generateSplitPDF = generateSplitPDF;
		this.topicPDFMap = null;
		this.customTransName = customTransName;
		this.useBaseline = useBaseline;
		this.baselineName = baselineName;
		cache = new ProfileCache();
		// Built once at construction; propList must be non-null because getPropArgs iterates its
		// key set.
		propArgs = getPropArgs(propList);
		userFiles = new ArrayList<>();
		allFiles = new ArrayList<>();
		referenceList = new ReferenceList();
		referrerMap = new HashMap<>();
		this.processedMapInfo = new ProcessedMapInfo();
	}

	/**
	 * Takes DITAVAL list, history path, split-PDF flag, baseline settings, metadata list, STP flag
	 * and flattening from the preset in place of separate arguments.
	 */
	public BaseExecutor(String mapPath, PublishThreadManager publishThreadManager, Map<String, Object> propList,
			Session session, Preset output) {
		ditaMapRepoPath = mapPath;
		ditaValRepoPath = output.ditaValPathList;
		this.session = session;
		logBuffer = new StringBuffer("");
		this.publishThreadManager = publishThreadManager;
		outputHistoryPath = output.outputHistoryPath;
		generateSplitPDF = output.generateSplitPDF;
		topicPDFMap = null;
		customTransName = output.customTransName;
		useBaseline = output.useBaseline;
		baselineName = output.baselineName;
		cache = new ProfileCache();
		propArgs = getPropArgs(propList);
		userFiles = new ArrayList<>();
		allFiles = new ArrayList<>();
		referenceList = new ReferenceList();
		referrerMap = new HashMap<>();
		metadataList = output.metadataList;
		this.processedMapInfo = new ProcessedMapInfo();
		isStp = output.getIsStp();
		flattenFiles = output.isFlattenFiles();
	}

	public String getTempOutputDirectoryPath() {
		return diskUniqueDirectory;
	}

	/**
	 * Also stores the directory in processedMapInfo, so a later setProcessedMapInfo call replaces
	 * that object and drops the stored directory unless it is set again.
	 */
	public void setTempOutputDirectoryPath(String diskUniqueDirectory) {
		this.diskUniqueDirectory = diskUniqueDirectory;
		processedMapInfo.setDitaSourceDirectory(diskUniqueDirectory);
	}

	public int getExitValue() {
		return processExitValue;
	}

	public Map<String, String> getDepMap() {
		return depMap;
	}

	public HashMap<String, String> getReferrerMap() {
		return referrerMap;
	}

	public String getError() {
		return logBuffer.toString();
	}

	public String getDitaMapRepoPath() {
		return ditaMapRepoPath;
	}

	public void clearErrors() {
		logBuffer.setLength(0);
	}

	public void setFileListForPublish(IncrementalPublishFilelist topics) {
		this.fileList = topics;
	}

	public ProcessedMapInfo getProcessedMapInfo() {
		return processedMapInfo;
	}

	public void setProcessedMapInfo(ProcessedMapInfo processedMapInfo) {
		this.processedMapInfo = processedMapInfo;
	}

	/**
	 * Returns the live list, so callers see entries added later by getPartialDependencies.
	 */
	public List<String> getFileListForPublish() {
		return this.userFiles;
	}

	/********************************
	 * Traverses all dependencies for given ditamap and returns list of nodes. This
	 * method call overloaded method getFullDependencies
	 *
	 * @throws DitaException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 *********************************/
	public void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images,
			boolean checkContentValidation) throws ParserConfigurationException, SAXException, IOException, DitaException, RepositoryException {
		// A null root is a no-op; the key space is always built from the map at ditaMapRepoPath,
		// not from rootDocument, so key references in any document resolve against the root map.
		if (rootDocument != null) {
			Node ditamapNode = session.getNode(ditaMapRepoPath);
			MapDocument mapDoc = new MapDocument(ditamapNode);
			Map<String, Key> keySpace = mapDoc.getKeySpace();

			getFullDependencies(rootDocument, returnList, images, keySpace, checkContentValidation);
		}
	}

	/*
	 * This method is a placeholder for docs validation. Subclasses may override it.
	 */
	protected boolean validateDoc(DitaDoc ditaDoc, String docPath) throws XPathExpressionException {
		// Default accepts every document, so the validation flag has no effect unless a subclass
		// overrides this.
		return true;
	}

	/**
	 * A reference counts as peer-scoped if its own scope attribute is "peer", or if its keyref
	 * names a key in the key space whose scope is "peer"; getAttribute returns an empty string for
	 * a missing attribute, so the equals checks need no null guard.
	 */
	protected boolean hasScopePeer(Element element, Map<String, Key> keyspace) {
		if (element.getAttribute("scope").equals("peer")) {
			return true;
		} else if (keyspace != null && element.hasAttribute("keyref")) {
			Key key = keyspace.get(element.getAttribute("keyref"));
			if (key != null && key.getScope().equals("peer")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/*
	 * Gets all dependencies for given document
	 */
	protected void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images,
			Map<String, Key> keyspace, boolean checkContentValidation) {

		// Breadth-first walk: documents is the queue, guard records every path ever queued so each
		// document is parsed once, and retList keyed by path keeps the first node seen for each
		// dependency.
		Map<String, Node> retList = new HashMap<String, Node>();
		Map<String, Boolean> guard = new HashMap<String, Boolean>();
		LinkedList<String> documents = new LinkedList<String>();
		documents.add(rootDocument);
		guard.put(rootDocument, true);
		Set<String> keyRefTargets = new HashSet<>();
		boolean docValidated = true;
		SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
		Map<String, String> simpleKeySpace = keySpaceAdapter.adapt(keyspace);
		while (documents.peek() != null) {
			String docPath = documents.poll();
			// Checks for job cancellation once per dequeued document and again per reference
			// below, so long walks can be stopped.
			Job.cancelIfRequired(job);
			Node docNode;
			try {
				docNode = session.getNode(docPath);
			} catch (RepositoryException e) {
				log.error("Failed to parse document {}. Exception: {}", docPath, e.getMessage());
				// A document that cannot be loaded is skipped without marking validation as
				// failed.
				continue;
			}
			// The document itself counts as a dependency before its contents are read, so the root
			// is always in the result if its node exists.
			retList.putIfAbsent(docPath, docNode);
			Set<String> resourceOnlyReferences;
			String encoding;
			List<Reference> references;
			Set<String> keyDefTargets;
			try {
				// Reads the content as the publish job will see it, with UUID references read as
				// paths, so the references found here match the extracted files.
				DitaDoc ditaDoc = readAsJobsSeeIt(docNode, docPath);
				encoding = ditaDoc.getEncoding();

				// Only records the failure; the walk continues so every reachable document is
				// visited before the ContentException at the end.
				if (checkContentValidation) {
					boolean isValid = validateDoc(ditaDoc, docPath);
					if (!isValid) {
						docValidated = false;
					}
				}

				if (docPath.endsWith("ditamap")) {
					ditaDoc.getReferences(e -> Utils.hasClass(e, "map/topicref mapgropup-d/keydef"), false);
				}

				// Exclude references of peer or external scope
				references = ditaDoc.getReferences(e -> !hasScopePeer(e, keyspace) && !e.getAttribute("scope").equals("external"), false);

				// Key definitions and resource-only references are gathered separately from the
				// scope-filtered references and feed referenceList below.
				resourceOnlyReferences = ditaDoc.getResourceOnlyReferences();

				// If images set is passed to the method
				// then populate it with full paths of images in the document
				if (images != null) {
					// Image references resolving to DITA files are treated as conref-style
					// dependencies and added as nodes; all others go into the caller's images set.
					List<Reference> imageRefs = ditaDoc.getReferences(e -> (e.getAttribute("class").contains("topic/image")), false);
					Set<String> imageConrefs = resolveImageRefs(docNode, imageRefs, images);
					imageConrefs.forEach(imageConref -> {
						try {
							retList.putIfAbsent(imageConref, session.getNode(imageConref));
						} catch (RepositoryException ex) {
							log.error("Could not obtain Node reference to {} while collecting full dependencies. {}", imageConref, ex.getMessage());
						}
					});
					// Object data such as videos is collected only when the caller asked for
					// images.
					populateVideoRefs(ditaDoc, retList, docNode);
				}

				keyDefTargets = ditaDoc.getKeyDefTargets();

			} catch (RepositoryException | ParserConfigurationException | SAXException | IOException | IllegalArgumentException
					| XPathExpressionException ex) {
				// Any read or parse failure skips this document's references entirely and moves on
				// to the next queued path.
				log.error("Failed to parse document {}. Exception: {}", docPath, ex.getMessage());
				continue;
			}

			// Recorded before resolving references so referenceList reflects every parsed
			// document, even if resolution of some targets fails.
			referenceList.populateResourceOnlyTargets(resourceOnlyReferences);
			referenceList.populateKeyDefTargets(keyDefTargets);
			referenceList.populateTargetLists(references, docNode);

			// Web URLs are never resolved against the repository.
			references.stream().filter(reference -> !PathUtils.isWebUrl(reference.getValue())).forEach(reference -> {

				Job.cancelIfRequired(job);
				// Key-based references resolve only through the key space; when keyspace is null
				// every reference takes the path branch below.
				if (keyspace != null && reference.isKeyBased()) {
					String value = reference.getValue();
					if (reference.getType() == Reference.ReferenceType.CONKEYREF ) {
						// A conkeyref value "warn/para1" uses key "warn"; a value without a slash,
						// such as "warn", is the key itself.
						int indexslash = value.indexOf("/");
						String key;
						if (indexslash == -1) {
							key = value;
						} else {
							key = value.substring(0, indexslash);
						}
						// resolveKeyref returns an empty string for an unknown key, which the
						// isEmpty check turns into a skip.
						String path = resolveKeyref(simpleKeySpace, key);
						if (!path.isEmpty()) {
							try {
								Node node = session.getNode(path);
								retList.putIfAbsent(path, node);
							} catch (RepositoryException ex) {
								log.warn(
										"Error! Could not obtain Node reference to {} while collecting full dependencies. {}",
										path, ex.getMessage());
							}
						}
					}
					// Keyref targets are added as dependencies and also recorded as keyref
					// targets; conkeyref targets above are only added as dependencies.
					if (reference.getType() == Reference.ReferenceType.KEYREF) {
						String path = resolveKeyref(simpleKeySpace, value);
						if (!path.isEmpty()) {
							try {
								Node node = session.getNode(path);
								retList.putIfAbsent(path, node);
								keyRefTargets.add(path);
							} catch (RepositoryException ex) {
								log.warn(
										"Error! Could not obtain Node reference to {} while collecting full dependencies. {}",
										path, ex.getMessage());
							}
						}

					}
				} else {
					// Removes the fragment before resolving; a value that is blank after that
					// refers to nothing to load and is skipped.
					String refValue = PathUtils.getURLWithoutBookmark(reference.getValue());
					if (StringUtils.isBlank(refValue)) {
						return;
					}
					try {
						// Decode URL-encoded characters using the document encoding
						refValue = URLDecoder.decode(refValue, encoding);
						// Relative values are resolved against the referring document's path; a
						// null result means the value cannot be placed in the repository and the
						// reference is skipped.
						if (!PathUtils.isAbsolutePath(refValue)) {
							refValue = PathUtils.getAbsolutePath(docPath, refValue);
							if (refValue == null) {
								return;
							}
						}
						Node node = session.getNode(refValue);
						
						// Plain href references are only added to the dependency map
						// when the target is a dam:Asset.
						if (reference.getType() == Reference.ReferenceType.HREF && !node.getProperty("jcr:primaryType").getValue().toString()
								.equalsIgnoreCase("dam:Asset")) {
							return;
						}
						
						retList.putIfAbsent(refValue, node);
						
						// Both paths are cut at the first "#", e.g. "/m/t.dita#t1" becomes
						// "/m/t.dita", so referrer entries are per file rather than per fragment.
						int endIndex = (docPath.contains("#")) ? docPath.indexOf("#") : docPath.length();
						String docPathFile = docPath.substring(0, endIndex);
						
						endIndex = (refValue.contains("#")) ? refValue.indexOf("#") : refValue.length();
						String refFile = refValue.substring(0, endIndex);

						// A referrer is appended with ";" only when the existing string does not
						// already contain it, e.g. "/m/a.dita" plus "/m/b.dita" gives
						// "/m/a.dita;/m/b.dita".
						if (referrerMap.containsKey(refFile)) {
							String dependentOf = referrerMap.get(refFile);
							if(!dependentOf.contains(docPathFile)) {
								dependentOf = dependentOf.concat(";");
								dependentOf = dependentOf.concat(docPathFile);
								referrerMap.put(refFile, dependentOf);
							}
						} else {
							referrerMap.put(refFile, docPathFile);

						}

						// Only files with a DITA extension are parsed further; each is queued at
						// most once thanks to guard, which also breaks reference cycles.
						String extension = FilenameUtils.getExtension(refValue).toLowerCase();
						if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension) && !guard.containsKey(refValue)) {
							documents.add(refValue);
							guard.put(refValue, true);
						}
					} catch (RepositoryException ex) {
						log.error("Could not obtain Node reference to {} while collecting full dependencies. {}", refValue,
								ex.getMessage());
					} catch (UnsupportedEncodingException ex) {
						log.error("Could not decode href attribute value: {}. {}", refValue, ex.getMessage());
					}
				}

			});

			// The set grows across documents, so referenceList receives the cumulative keyref
			// targets after each document.
			referenceList.populateKeyRefTargets(keyRefTargets);
		}
		// The returned list is filled only when validation passed; on failure the caller's list
		// stays untouched and ContentException is thrown.
		if (checkContentValidation && !docValidated) {
			throw new ContentException("Content is invalid.");
		} else {
			returnList.addAll(retList.values());
		}
	}

	/**
	 * Only DATA-type references of object elements are resolved, relative to the document node;
	 * any failure, including a missing node, is logged and that item is ignored.
	 */
	void populateVideoRefs(DitaDoc ditaDoc, Map<String, Node> retList, Node docNode) {
		List<Reference> videoReferences = ditaDoc.getReferences(e -> (e.getAttribute("class").contains("topic/object")), true);
		videoReferences.forEach(ref -> {
			try {
				if (ref.getType().equals(Reference.ReferenceType.DATA)){
					String resolvedRelativePath = PathUtils.getResolvedRelativePath(docNode, ref.getValue());
					retList.putIfAbsent(resolvedRelativePath, session.getNode(resolvedRelativePath));
				}
			} catch (Exception e) {
				log.error("Ignoring video {}. Exception: {}", ref.getValue(), e.getMessage());
				log.debug("Ignoring video {}", ref.getValue(), e);
			}
		});
	}

	/********************************
	 * Collects the dependencies of the files in the incremental publish file list
	 * and returns list of nodes. This method calls overloaded method
	 * getFullDependencies
	 *
	 * @throws DitaException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 *********************************/
	protected List<Node> getPartialDependencies(boolean checkContentValidation) throws ParserConfigurationException, SAXException, IOException, DitaException, RepositoryException {
		
		// Shared across all phases below, so a path added by one phase is never added again by a
		// later one.
		Map<String, Boolean> guard = new HashMap<String, Boolean>();
		// Without a change list there is nothing incremental to collect, and null is returned
		// rather than an empty list.
		if (fileList != null) {
			MapDocument mapDoc = new MapDocument(session.getNode(ditaMapRepoPath));
			Map<String, Key> keySpace = mapDoc.getKeySpace();

			List<Node> retList = new ArrayList<>();

			// Traverse the root map to populate reference and referrer information
			getFullDependencies(this.ditaMapRepoPath, new ArrayList<>(), null);

			/* Handle full maps */
			for (String topic : fileList.getFullMaps()) {
				// Full maps contribute themselves plus every dependency reachable from them.
				if (!guard.containsKey(topic)) {
					Node mapNode = session.getNode(topic);
					retList.add(mapNode);
					guard.put(topic, true);
				}
				List<Node> deps = new ArrayList<Node>();
				getFullDependencies(topic, deps, null, keySpace, checkContentValidation);
				for (Node dependency : deps) {
					Job.cancelIfRequired(job);
					if (!guard.containsKey(dependency.getPath())) {
						retList.add(dependency);
						guard.put(dependency.getPath(), true);
					}

				}
			}

			// Runs before the topic phase adds topics to guard; reversing the order would hide
			// changed topics from userFiles, because the checks below skip anything already
			// guarded.
			userFiles.addAll(guard.keySet());
			/* Accumulate a list of all user files */
			for (String topic : fileList.getTopics()) {
				if (!guard.containsKey(topic)) {
					userFiles.add(topic);
				}
			}
			for (String topic : fileList.getMaps()) {
				if (!guard.containsKey(topic)) {
					userFiles.add(topic);
				}
			}

			/* Handle partial maps and topics */
			for (String topic : fileList.getTopics()) {
				// Each changed topic contributes itself and its full dependency closure, resolved
				// against the root map's key space.
				if (!guard.containsKey(topic)) {
					Node mapNode = session.getNode(topic);
					retList.add(mapNode);
					guard.put(topic, true);
				}
				List<Node> deps = new ArrayList<Node>();
				getFullDependencies(topic, deps, null, keySpace, checkContentValidation);
				for (Node dependency : deps) {
					Job.cancelIfRequired(job);
					if (!guard.containsKey(dependency.getPath())) {
						retList.add(dependency);
						guard.put(dependency.getPath(), true);
					}

				}
			}

			/* Handle partial hierarchy maps */
			for (String map : fileList.getMaps()) {
				// Changed hierarchy maps contribute only their own node, not their dependencies.
				Job.cancelIfRequired(job);
				if (!guard.containsKey(map)) {
					Node mapNode = session.getNode(map);
					retList.add(mapNode);
					guard.put(map, true);
				}
			}
			// Expanding the absolutized TOC of the root map exposes nested map and topic entries,
			// so processTocEntry can add submaps and the TOC neighbours of changed topics; failure
			// here only costs those additions.
			try {
				// Expand and absolutize the TOC of the root map
				TOCExpandAdapter expander = new TOCExpandAdapter(session, false);
				TOCAbsolutizeAdapter absolutizer = new TOCAbsolutizeAdapter(this.ditaMapRepoPath);
				MapDocument mapDoc2 = new MapDocument(session.getNode(ditaMapRepoPath));
				List<MapTOCEntry> flattenedTOC = expander.adapt(absolutizer.adapt(mapDoc2.getTOC()));
				// Add nodes for the TOC entries that are not collected yet
				processTocEntry(flattenedTOC, null, guard, retList);
			} catch (RepositoryException ex) {
				log.debug("Failed to parse {} while collecting partial dependencies. Exception: {}", ditaMapRepoPath, ex.getMessage());
			}

			// Order of the list follows the phases: full maps with dependencies, then topics with
			// dependencies, then hierarchy maps, then TOC extras.
			return retList;
		}
		return null;
	}

	/**
	 * Recursive: each entry is handled and then its children are processed with that entry as
	 * root, so root is always the direct TOC parent or null at top level.
	 */
	public void processTocEntry(List<MapTOCEntry> flattenedTOC, MapTOCEntry root, Map<String, Boolean> guard,
			List<Node> retList) {

		flattenedTOC.forEach(entry -> {
			Job.cancelIfRequired(job);
			// Every map entry not yet guarded is added; guard is not updated here, so the same
			// node can be added more than once across the recursion.
			if (entry.getFormat().equals("ditamap")) {
				String hrefValue = PathUtils.getURLWithoutBookmark(entry.getHref());
				if (!guard.containsKey(hrefValue)) {
					try {
						retList.add(session.getNode(hrefValue));
					} catch (RepositoryException ex) {
						log.debug(
								"Could not obtain Node reference to {} while collecting partial dependencies -> {}",
								hrefValue, ex.getMessage());
					}
				}
			} else if (entry.getFormat().equals("dita")) {
				String hrefValue = PathUtils.getURLWithoutBookmark(entry.getHref());
				// For a changed topic, its child topics and its TOC parent are added; e.g. if
				// a.dita under chapter.dita is a user file, a.dita's child topics and chapter.dita
				// are pulled in.
				if (userFiles.contains(hrefValue)) {
					entry.getEntries().forEach(e -> {
						if (e.getFormat().equals("dita")) {
							final String hrefValue3 = PathUtils.getURLWithoutBookmark(e.getHref());
							if (!guard.containsKey(hrefValue3)) {
								try {
									Job.cancelIfRequired(job);
									retList.add(session.getNode(hrefValue3));
								} catch (RepositoryException ex) {
									log.debug(
											"Could not obtain Node reference to {} while collecting partial dependencies. {}",
											hrefValue3, ex.getMessage());
								}
							}
						}
					});
					if (root != null) {
						String hrefValue3 = PathUtils.getURLWithoutBookmark(root.getHref());

						if (!guard.containsKey(hrefValue3)) {
							try {
								retList.add(session.getNode(hrefValue3));
							} catch (RepositoryException ex) {
								log.debug(
										"Could not obtain Node reference to {} while collecting partial dependencies. {}",
										hrefValue3, ex.getMessage());
							}
						}
					}
				}
			}
			// Recursion runs for every entry, including entries that matched neither format.
			processTocEntry(entry.getEntries(), entry, guard, retList);
		});
	}

	/**
	 * Writes one metadata record per output file listed in depMap, using the source path stored as
	 * the map value.
	 */
	public void updateMetadata() {
		if (metadataList == null || metadataList.length == 0) {
			return;
		}
		List<DitaMetadataDto> metadataMapList = new ArrayList<>();
		for (String key : getDepMap().keySet()) {
			String filePathUuid = "";
			// The GUID is "<uuid>.<extension>" only for flattened UUID output, e.g. "abc.dita";
			// otherwise it stays an empty string.
			if(Environment.isUUID() && flattenFiles) {
				filePathUuid = new StringBuilder(String.valueOf(UuidUtils.getUUID(key, session))).append(".").append(FilenameUtils.getExtension(key)).toString();
			}
			metadataMapList.add(new DitaMetadataDto()
					.setMetadataProperties(getMetadataList((String) getDepMap().get(key), session))
					.setFileName(key).setFileGuid(filePathUuid));
		}
		MetadataManager metadataManager = new MetadataManager();
		// The metadata file is written into the temporary output directory, with commonAncestor
		// and the flattening flag passed along for naming.
		metadataManager.createMetadataFile(getTempOutputDirectoryPath(), commonAncestor, metadataMapList, flattenFiles);
	}

	/**
	 * Collects the configured metadata properties and then a fixed set of source properties;
	 * metadataList must be non-null.
	 */
	public List<DitaMetadataPropertyDto> getMetadataList(String sourcePath, Session session) {
		List<DitaMetadataPropertyDto> result = new ArrayList<>();
		try {
			// A missing metadata or jcr:content node throws and ends collection early, returning
			// whatever was gathered up to that point.
			Node metadataNode = session.getNode(sourcePath).getNode("jcr:content/metadata");
			for (String propName : metadataList) {
				Property property = NodeUtils.getPropertyIfExists(metadataNode, propName);
				if (property != null) {
					// Multi-valued properties are joined with ";" and flagged as arrays, e.g.
					// values a, b give "a;b".
					if (property.isMultiple()) {
						String strValue = getAllValuesForProperty(property);
						result.add(new DitaMetadataPropertyDto().setPropertyName(propName).setPropertyValue(strValue)
								.setArray(true).setSourceProp(false));
					} else {
						result.add(new DitaMetadataPropertyDto().setPropertyName(propName)
								.setPropertyValue(property.getValue().toString()).setArray(false).setSourceProp(false));
					}
				}
			}
			
			// Source properties come from jcr:content and are flagged as source props so they can
			// be told apart from the configured metadata.
			Node jcrContentNode = session.getNode(sourcePath).getNode("jcr:content");
			Property uuidAssetProperty = NodeUtils.getPropertyIfExists(jcrContentNode, "fmUuid");
			if (uuidAssetProperty != null) {
				result.add(new DitaMetadataPropertyDto().setPropertyName(UUID).setPropertyValue(uuidAssetProperty.getValue().toString()).setArray(false)
						.setSourceProp(true));
			}
			
			Property lastModifiedProperty = NodeUtils.getPropertyIfExists(jcrContentNode, "jcr:lastModifiedBy");
			if( lastModifiedProperty !=null ) {
				result.add(new DitaMetadataPropertyDto().setPropertyName(LAST_MODIFIED_BY).setPropertyValue(lastModifiedProperty.getValue().toString()).setArray(false)
						.setSourceProp(true));
			}
			
			Property lastModifiedTime = NodeUtils.getPropertyIfExists(jcrContentNode, "jcr:lastModified");
			if( lastModifiedTime !=null ) {
				result.add(new DitaMetadataPropertyDto().setPropertyName(LAST_MODIFIED_TIME).setPropertyValue(lastModifiedTime.getValue().getString()).setArray(false)
						.setSourceProp(true));
			}		
			
			// The repository path is always added, even when none of the other properties exist.
			result.add(new DitaMetadataPropertyDto().setPropertyName(DAM_PATH).setPropertyValue(sourcePath).setArray(false)
					.setSourceProp(true));
			
			
			return result;
		} catch (RepositoryException ex) {
			log.error("Failed while reading properties list for " + sourcePath, ex);
		}
		return result;
	}

	/**
	 * Joins all values with ";", e.g. ["x","y","z"] gives "x;y;z"; while the builder is still
	 * empty the next value replaces it, so leading empty values leave no separator, e.g. ["","b"]
	 * gives "b".
	 */
	public String getAllValuesForProperty(Property property) throws RepositoryException {
		StringBuilder strValue = new StringBuilder();
		Value[] values = property.getValues();
		for (int i = 0; i < values.length; i++) {
			String value = values[i].getString();
			if (strValue.length() == 0) {
				strValue = new StringBuilder(value);
			} else {
				strValue.append(";").append(value);
			}
		}
		return strValue.toString();
	}

	/**
	 * Returns an empty map when the file is absent; otherwise "dir" and/or "file" keys hold the
	 * values found.
	 */
	protected Map<String, String> getoutputLocation(String diskUniqueDirectory) throws IOException {
		String dir = "dir:";
		String file = "file:";
		Map<String, String> outputLocation = new HashMap<String, String>();
		File configFile = new File(FilenameUtils.concat(diskUniqueDirectory, OUTPUTPATHFILE));
		if (!configFile.exists()) {
			return outputLocation;
		}
		String fileName = FilenameUtils.concat(diskUniqueDirectory, OUTPUTPATHFILE);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			// Lines are joined with no separator, so the parsing below works on one continuous
			// string.
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			String contents = sb.toString();

			/*
			 * dir: holds the output directory location whereas file: holds the
			 * output file location
			 */
			if (contents.startsWith(dir)) {
				// Value after the four-character "dir:" prefix, taken only when the contents start
				// with it.
				outputLocation.put("dir", contents.substring(4));
			}
			// The "file:" entry may appear anywhere; its value runs from just past the
			// five-character prefix to the end of the contents.
			int fileInfo = contents.indexOf(file);
			if (fileInfo != -1) {
				outputLocation.put("file", contents.substring(fileInfo + 5));
			}
		}
		return outputLocation;
	}

	/**
	 * Single access point for the shared utility, which allows subclasses or tests to route around
	 * it.
	 */
	public static DynamicBaselineUtils getDynamicBaselineUtilsInstance() {
		return DynamicBaselineUtils.getInstance();
	}

	/********************************
	 * @param baseline
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws XPathExpressionException 
	 * @throws RepositoryException 
	 *********************************/
	protected HashMap<String, String> getFullDependenciesUsingBaseline(String baseline, boolean checkContentValidation) throws RepositoryException, ParserConfigurationException, SAXException, IOException, XPathExpressionException {

		// The baseline is checked first, and problems found are appended to logBuffer.
		DynamicBaselineUtils dbu = getDynamicBaselineUtilsInstance();
		dbu.checkDynamicBaseline(ditaMapRepoPath, baseline, session, logBuffer);

		Node ditamapNode = session.getNode(ditaMapRepoPath);
		DependencyParser parser = new DependencyParser(ditamapNode, job);
		NodeXrefValidator nodeXrefValidator = new NodeXrefValidator();

		// The xref validator takes part only when validation is requested; otherwise the parser
		// receives an empty Optional.
		Optional<NodeValidator> validatorOptional = Optional.empty(); 
		if(checkContentValidation) {
			validatorOptional = Optional.of(nodeXrefValidator);
		}
		HashMap<String, String> res = parser.bfsTraversalUsingBaseline(baseline, referrerMap, validatorOptional);
		// Every invalid xref node gets a log line naming its href and its document before the
		// exception, so the user sees all problems at once.
		if (checkContentValidation && parser.getInvalidNodes().size() > 0) {
			for (Map.Entry<String, NodeList> docVsErrorNode : parser.getInvalidNodes().entrySet()) {
				NodeList nodeList = docVsErrorNode.getValue();
				String docPath = docVsErrorNode.getKey();
				for (int i = 0; i < nodeList.getLength(); i++) {
					org.w3c.dom.Node item = nodeList.item(i);
					logBuffer.append("Missing external scope attribute in xref: "
							+ item.getAttributes().getNamedItem("href").getNodeValue() + " in " + docPath);
					logBuffer.append(System.lineSeparator());
				}
			}
			throw new ContentException("Content is invalid.");
		}
		// Replaces the field rather than merging, so targets from any earlier walk are discarded.
		referenceList = parser.getReferenceList();
		return res;
	}

	/********************************
	 * Determines last common ancestor used to get relative path for files
	 *
	 * @param nodes         All nodes
	 *********************************/
	public String findDeepestCommonAncestor(List<Node> nodes) throws RepositoryException {
		// Starts from the first node's parent and climbs while any path does not start with the
		// candidate plus "/"; climbing stops at an empty candidate, in which case the result is
		// "/".
		if (nodes != null && !nodes.isEmpty()) {
			String commonAncestorLocal = PathUtils.getNodeParentPath(nodes.get(0).getPath());
			for (Node node : nodes) {
				String path = node.getPath();
				// The trailing "/" in the test stops a sibling prefix from matching, e.g.
				// "/a/bc/x" is not treated as lying under "/a/b".
				while (!path.startsWith(commonAncestorLocal + "/") && commonAncestorLocal.length() > 0) {
					Job.cancelIfRequired(job);
					commonAncestorLocal = PathUtils.getNodeParentPath(commonAncestorLocal);
				}
			}

			return commonAncestorLocal + "/";
		}
		// An empty or null list yields an empty string, which callers must not treat as a path.
		return "";
	}

	/**
	 * Same climb as findDeepestCommonAncestor, working on path strings instead of nodes.
	 */
	protected String findDeepestCommonAncestorWithPaths(List<String> nodesPaths) {
		if (nodesPaths != null && !nodesPaths.isEmpty()) {
			String commonAncestorLocal = PathUtils.getNodeParentPath(nodesPaths.get(0));
			for (String nodePath : nodesPaths) {
				while (!nodePath.startsWith(commonAncestorLocal + "/") && commonAncestorLocal.length() > 0) {
					Job.cancelIfRequired(job);
					commonAncestorLocal = PathUtils.getNodeParentPath(commonAncestorLocal);
				}
			}

			return commonAncestorLocal + "/";
		}
		return "";
	}

	/**
	 * For flattened HTML5 output in UUID mode the file is named by its UUID reference; otherwise
	 * commonAncestor is removed from the repo path, e.g. "/c/docs/t/a.dita" with ancestor
	 * "/c/docs/" gives root + "t/a.dita".
	 */
	public String getDiskPath(String repoPath, String diskRootPath, String outputType){
		String diskPath = "";
		if(Environment.isUUID() && outputType.equals("HTML5") && flattenFiles ) {
			com.adobe.fmdita.uuid.Reference ref = getUuidReference(repoPath);
			// An empty return tells extractFileToDisk that the file cannot be placed.
			if (ref == null) {
				return "";
			}
			diskPath = FilenameUtils.concat(diskRootPath, ref.toString());
		}else {
			diskPath = FilenameUtils.concat(diskRootPath, repoPath.replace(commonAncestor, ""));
		}
		return diskPath;
	}


	/**
	 * Serializes the document, keeping its doctype.
	 * 
	 * @param document
	 * @return
	 * @throws TransformerException
	 */
	public InputStream getBinaryInputStream(Document document) throws TransformerException{

		// Serializes into memory and returns a fresh stream over the bytes, so the caller can read
		// it independently of the DOM.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		document.setXmlStandalone(true);
		Source xmlSource = new DOMSource(document);
		Result outputTarget = new StreamResult(outputStream);
		DocumentType doctype = document.getDoctype();

		Transformer transformer = TransformerProvider.newInstance().newTransformer();
		// Passing the doctype IDs to the transformer keeps the DOCTYPE declaration in the
		// serialized output.
		if (doctype != null) {
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
		}
		transformer.transform(xmlSource, outputTarget);

		return new ByteArrayInputStream(outputStream.toByteArray());

	}
	/**
	 * Converts the absolute references in the document to relative paths.
	 * 
	 * @param document
	 * @param repoPath
	 * @return
	 * @throws TransformerException 
	 * @throws ApplicationException 
	 */
	 public InputStream convertAbsolutePathsToRelPaths(Document document, String repoPath)
				throws ApplicationException, TransformerException {

			DOMQueryTraverser traverser = new DOMQueryTraverser();
			// Selects every element with href, conref or conrefend, plus object elements with
			// data, excluding any marked scope="external".
			traverser.setExpression("(//*[@href or @conref or @conrefend]|//*[@data and contains(@class,'topic/object')])[not(@scope='external')]");
			PathConverter pc = PathConverter.getinstance(session);
			DOMConverter domConverter = new DOMConverter(pc, ReferenceFactory.getInstance());
			// The converter rewrites the selected attributes in place, so the same modified DOM is
			// serialized next.
			traverser.traverse(document, repoPath, domConverter);
			
			return getBinaryInputStream(document);

		}
	 
	 
	 /**
	  * Parses with the profile of the document's node; on any failure the input stream is returned
	  * as it was and only a log line is written.
	  */
	 public InputStream relativizeAbsolutePaths(InputStream content, String repoPath) {
			InputStream modifiedContent = content;
			try {
				Node docNode = session.getNode(repoPath);
				ProfileCache profileCache = new ProfileCache();
				DomParser parser = profileCache.getDomParserFromNode(docNode);
				DitaDoc ditaDoc = new DitaDoc(content, parser);
				Document document = ditaDoc.getDocument();
				modifiedContent = convertAbsolutePathsToRelPaths(document, repoPath);					
			} catch (IOException | ParserConfigurationException | SAXException | RepositoryException |
					ApplicationException | TransformerException e) {
				log.error("Failed to convert absolute paths to relative paths");
			}

			return modifiedContent;
		}
	 
	 /**
	  * Returns the disk path written, or null when no content was obtained, no disk path could be
	  * made, or the copy failed.
	  */
	 public String extractFileToDisk(String repoPath, String diskRootPath, String versionPath, boolean usedAsImage, String outputType, ResourceFactory rf) {

			InputStream content = this.getContentInputStream(repoPath, versionPath, usedAsImage, outputType, rf);
			InputStream modifiedContent = content;
			if (content == null) {
				return null;
			}
			// Absolute-to-relative rewriting happens only outside UUID mode and only for DITA
			// extensions.
			if(!Environment.isUUID()&& XmlGlobals.DITA_FILE_EXTENSIONS.contains(
					FilenameUtils.getExtension(repoPath))) {
				modifiedContent = relativizeAbsolutePaths(content, repoPath);
			}

			try {
				String diskPath = getDiskPath(repoPath, diskRootPath, outputType);
				if(diskPath.isEmpty()) {
					return null;
				}
				return copyFileToDisk(modifiedContent, diskPath);
			} finally {
				// Both streams are closed in every case; when no rewrite happened they are the
				// same stream.
				IOUtils.closeQuietly(modifiedContent);
				IOUtils.closeQuietly(content);
			}
		}
	 
	 

	/**
	 * Builds a path reference and converts it through the UUID converter; null means the path has
	 * no UUID form.
	 */
	public com.adobe.fmdita.uuid.Reference getUuidReference(String repoPath) {
		com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, repoPath);
		UuidConverter uc =  UuidConverter.getinstance(session);
		ref = (com.adobe.fmdita.uuid.Reference) ref.accept(uc);
		if(ref == null) {
			return null;
		}
		return ref;
	}


	// The document as the jobs see it (as it is extracted): UUID references read as paths.
	private DitaDoc readAsJobsSeeIt(Node docNode, final String docPath)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		// Every failure while opening the stream is wrapped in IOException, so it falls into the
		// caller's parse-failure handling.
		InputStream in;
		try {
			in = ((JcrResource) ReferenceFactory.getInstance().getReference(null, docPath)
					.accept(ResourceFactory.getInstance(session))).readResourceAsStream();
		} catch (Exception e) {
			throw new IOException("Failed to read " + docPath, e);
		}
		// The anonymous subclass reports the repository path it was read from as its document
		// path.
		return new DitaDoc(in, cache.getDomParserFromNode(docNode)) {
			@Override
			public String getDocPath() {
				return docPath;
			}
		};
	}

	/**
	 * Images prefer a rendition over the original data; DITA files go through the resource layer
	 * so references and versions are handled; other files return raw binary data. Failures are
	 * logged and yield null.
	 */
	public InputStream getContentInputStream(String repoPath, String versionPath, boolean usedAsImage, String outputType, ResourceFactory rf) {
		InputStream content = null;
		// Default data location derived from the version path, used for images without a better
		// rendition and for non-DITA files.
		String dataPath = PathUtils.getDataNodeFromDAMPath(versionPath);
		if (usedAsImage) {
			try {

				//Load web rendition if available
				String webRendition = versionPath + "/jcr:content/renditions/cq5dam.web.1280.1280.jpeg/jcr:content";
				// The web rendition replaces the default when present and may itself be replaced
				// below by a mapped rendition.
				if (session.nodeExists(webRendition)) {
					dataPath = webRendition;
				}

				//Get image node
				Node imageNode = session.getNode(repoPath);

				//Get the mimeType of the file
				String mimetype = NodeUtils.getStringProperty(imageNode, "jcr:content/metadata/dc:format", "");
				// A rendition mapped for this MIME type and output type wins over the web
				// rendition when its node exists.
				if (RenditionMapping.remditionMapLibs.containsKey(mimetype)) {
					HashMap<String, String> outputMap = (HashMap<String, String>) RenditionMapping.remditionMapLibs.get(mimetype);
					if (outputMap.containsKey(outputType)) {
						String customRendition = outputMap.get(outputType);
						String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";
						if (session.nodeExists(customRenditionPath)) {
							dataPath = customRenditionPath;
						}
					}
				}
				// Checked after the first mapping table, so when both tables map the same MIME
				// type and output type and both renditions exist, this one is used.
				if (RenditionMapping.remditionMapApps.containsKey(mimetype)) {
					HashMap<String, String> outputMap = (HashMap<String, String>) RenditionMapping.remditionMapApps.get(mimetype);
					if (outputMap.containsKey(outputType)) {
						String customRendition = outputMap.get(outputType);
						String customRenditionPath = versionPath + "/jcr:content/renditions/" + customRendition + "/jcr:content";
						if (session.nodeExists(customRenditionPath)) {
							dataPath = customRenditionPath;
						}
					}
				}
				//Get data from the specific datapath
				content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
			} catch (RepositoryException e) {
				log.error("Could not get content while copying file to disk for: " + repoPath, e);
			}
		} else {
			try {
				String extension = FilenameUtils.getExtension(repoPath).toLowerCase();
				if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
					JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, repoPath).accept(rf);
					// For flattened HTML5 output in UUID mode the reader converts references
					// through the UUID converter.
					if (Environment.isUUID() && outputType.equals("HTML5") && flattenFiles) {
						res.getDdc_reader().setConverter(UuidConverter.getinstance(session));
					}
					// Different paths mean a version was requested; the frozen node's parent is
					// the Version, read through the resource in UUID mode or rebuilt by the
					// version post-processor otherwise.
					if (!versionPath.equals(repoPath)) {
						// versionPath points to the frozen node,
						// its parent is the Version
						Version v = (Version) session.getNode(versionPath).getParent();
						if (Environment.isUUID()) {
							content = res.readVersionAsStream(v);
						} else {
							content = PostProcessVersion.getVersion(session.getNode(repoPath), v);

						}
					} else {
						content = res.readResourceAsStream();
					}
				} else {
					// Get data from the specific datapath
					content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
				}
			} catch (Exception e) {
				log.error("Could not get content while copying file to disk for: " + repoPath, e);
			}

		}
		return content;
	}

	/**
	 * Creates any missing parent directories and overwrites an existing file; returns null on an
	 * I/O failure and leaves closing the stream to the caller.
	 */
	protected String copyFileToDisk(InputStream content, String diskPath) {
		try {
			File directoryPath = new File(Paths.get(diskPath).getParent().toString());
			directoryPath.mkdirs();
			Files.copy(content, Paths.get(diskPath), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			String message = MessageFormat.format("Failed to copy file {0}. {1}", diskPath, e.getMessage());
			log.error(message);
			return null;
		}

		return diskPath;
	}

	/**
	 * Reads the original rendition of a DAM asset; returns null when the rendition node or its
	 * data is missing.
	 */
	protected InputStream getInputStreamFromPath(String filePath, Session session) {
		try {
			Node node = session.getNode(filePath + "/jcr:content/renditions/original/jcr:content");
			return node.getProperty("jcr:data").getBinary().getStream();
		} catch (RepositoryException e) {
			log.error("Failed to get input stream from path {} due to {}", filePath, e);
			return null;
		}

	}


	/**
	 * executorJobInfo must be set first; the output file is the map file inside the post-process
	 * directory.
	 */
	public String getOutputFile() {
		return FilenameUtils.concat(executorJobInfo.getPostProcessDir(), executorJobInfo.getMapFile());
	}

	public List<String> getOutputTopicsList() {
		return executorJobInfo.getDitaFileList();
	}

	public List<String> getConrefTargets() {
		return referenceList.getConrefTargets();
	}

	/**
	 * Copies into a new set, so callers cannot change the collected targets through the result.
	 */
	public Set<String> getKeyDefTargets() {
		return new HashSet<>(referenceList.getKeyDefTargets());
	}

	public List<String> getHrefTargets() {
		return  referenceList.getHrefTargets();
	}

	public Set<String> getKeyRefTargets() {
		return new HashSet<>(referenceList.getKeyRefTargets());
	}

	public Set<String> getResourceOnlyTargets() {
		return new HashSet<>(referenceList.getResourceOnlyTargets());
	}

	public String getOutputDirectory() {
		return FilenameUtils.concat(executorJobInfo.getPostProcessDir(), executorJobInfo.getOtPathDiff());
	}

	public String getRepoBasePath() {
		return commonAncestor;
	}

	public Map<String, String> getTopicPDFMap() {
		return topicPDFMap;
	}

	public JobInfo getExecutorJobInfo() {
		return executorJobInfo;
	}

	public void setExecutorJobInfo(JobInfo info) {
		this.executorJobInfo = info;
	}

	public String getPropArgs(Map<String, Object> propList) {
		String propString = "";
		for (String propName : propList.keySet()) {
			Object propValue = propList.get(propName);
			if (propValue == null) {
				continue;
			}
			String strValue = "";
			// Array values of any component type are read reflectively and joined with ";".
			if (propValue.getClass().isArray()) {
				int length = Array.getLength(propValue);
				for (int i = 0; i < length; i++) {
					Object value = Array.get(propValue, i);
					if (strValue.isEmpty()) {
						strValue = value.toString();
					} else {
						strValue = strValue + ";" + value.toString();
					}
				}

			} else {
				strValue = propValue.toString();
			}
			// replace whitespace runs with non-breaking spaces
			strValue = strValue.replaceAll("\\s+", "\u00a0");
			// Whitespace runs become non-breaking spaces before quoting, so each value stays one
			// token when the argument string is split on spaces.
			propString = propString + " -D" + propName + "=" + "\"" + strValue + "\"";
		}
		return propString;
	}

	/**
	 * Empty string, not null, means unresolved: a null or empty key or a key missing from the map
	 * all give "", which callers check with isEmpty.
	 */
	protected static String resolveKeyref(Map<String, String> keyspace, String keyref) {
		String resolvedPath = "";
		if (keyref != null && !keyref.isEmpty() && keyspace.containsKey(keyref)) {
			resolvedPath = keyspace.get(keyref);
		}
		return resolvedPath;
	}

	/**
	 * Adds the resolved image paths to images and returns the resolved paths
	 * that point to DITA files.
	 * 
	 * @param docNode
	 * @param imageRefs
	 * @param images
	 * @return
	 */
	Set<String> resolveImageRefs(Node docNode,
										List<Reference> imageRefs,
										Set<String> images) {
		// Extension decides the bucket: a path ending in a DITA extension is returned for
		// dependency tracking, anything else is added to images.
		Set<String> imageConrefs = new HashSet<>();
		for (Reference reference : imageRefs) {
			// Get the resolved absolute path of the image
			String resolvedRelativePath = PathUtils.getResolvedRelativePath(docNode, reference.getValue());
			if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(resolvedRelativePath))) {
				imageConrefs.add(resolvedRelativePath);
			} else {
				images.add(resolvedRelativePath);
			}
		}
		return imageConrefs;
	}


	/********************************
	 * Collects the partial dependencies without content validation. This
	 * method calls overloaded method getPartialDependencies
	 *
	 * @throws DitaException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 *********************************/
	protected List<Node> getPartialDependencies() throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {
		// Incremental collection with content validation turned off.
		return getPartialDependencies(false);
	}

	/********************************
	 * Traverses all dependencies for given document and adds the nodes to
	 * returnList. This method calls overloaded method getFullDependencies
	 *********************************/
	protected void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images, Map<String, Key> keyspace) {

		// Full walk with content validation turned off.
		getFullDependencies(rootDocument, returnList, images, keyspace, false);
	}

	/********************************
	 * Traverses all dependencies for given ditamap and returns list of nodes. This
	 * method call overloaded method getFullDependencies
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 * @throws DitaException 
	 *********************************/
	public void getFullDependencies(String rootDocument, List<Node> returnList, Set<String> images) throws RepositoryException, ParserConfigurationException, IOException, SAXException, DitaException {
		// Public entry without validation; it still builds the key space from the root map.
		getFullDependencies(rootDocument, returnList, images, false);
	}
	
	/********************************
	 * Setter method for DitaMapRepoPath
	 *********************************/
	public void setDitaMapRepoPath(String ditaMapRepoPath) {
		this.ditaMapRepoPath = ditaMapRepoPath;
	}

	/********************************
	 * Setter method for Session
	 *********************************/
	public void setSession(Session session) {
		this.session = session;
	}

	/********************************
	 * Setter method for BaselineName
	 *********************************/
	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}

	/********************************
	 * Setter method for UseBaseline
	 *********************************/
	public void setUseBaseline(boolean useBaseline) {
		this.useBaseline = useBaseline;
	}

	public Session getSession() {
		return session;
	}

	/********************************
	 * Setter method for metadata list
	 *********************************/
	public BaseExecutor setMetadataList(String[] metadataList) {
		// Returns this so settings can be chained.
		this.metadataList = metadataList;
		return this;
	}

	/**
	 * @param flattenFiles the flattenFiles to set
	 */
	public BaseExecutor setFlattenFiles(boolean flattenFiles) {
		this.flattenFiles = flattenFiles;
		return this;
	}
}
