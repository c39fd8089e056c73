/*
 * Builds a broken-link report for a map and rewrites chosen broken links in files. For the report
 * it takes every file the map references plus the map itself, and builds a key space by walking
 * the map and the maps it references breadth first. It then resolves each keyref and href stored
 * on each file's jcr:content node and checks that the target is among those files, exists and
 * holds the referenced IDs. A per-report cache of resolved paths avoids checking a target twice.
 * For an update it parses each file's original rendition, sets the attributes that an XPath query
 * with bound variables matches to the fixed value, and saves the session.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.utils.ReportUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkReportDTO;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkUpdateInputDTO;
import com.adobe.fmdita.xmleditor.dto.BrokenLinkUpdateResultDTO;
import com.adobe.fmdita.xmleditor.dto.FailedFilesDTO;
import com.adobe.fmdita.xmleditor.dto.SuccessfulFilesDTO;
import com.adobe.fmdita.xmleditor.enums.ReferenceType;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.utils.TitleUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Component(service = BrokenLinkService.class, property = { "service.description=Fetches broken links for the map",
		"service.vendor=Adobe", })
public class BrokenLinkService {
	private static final Logger log = LoggerFactory.getLogger(BrokenLinkService.class);

	// Shared instance; Gson is thread safe
	private final Gson gson = new Gson();

	// Element wildcard: when the element list passed to selectNodes contains it, the element-name
	// filter is left out of the query.
	private static final String ANY_ELEMENT = "*";

	@Reference
	ReportUtils reportUtils;

	@Reference
	TitleUtils titleUtils;
	
	@Reference
	MapUtilities mapUtilities;
	
	// Adds the map path to its own reference set so that links inside the map are checked too, and
	// so that a link to the map counts as inside it. Any exception is logged and yields an empty
	// list rather than a partial one, because result is assigned only after processBrokenLinks
	// returns.
	public List<BrokenLinkReportDTO> getBrokenLinkDTO(String path, Session session) {
		List<BrokenLinkReportDTO> result = new ArrayList<>();
		try {
			Set<String> allReferences = reportUtils.getReferences(path, session, false, ItemType.ALL);
			allReferences.add(path);
			Map<String, String> keySpace = new HashMap<>();
			buildKeySpace(path, keySpace, session);
			result = processBrokenLinks(allReferences, session, keySpace, path);
		} catch (Exception e) {
			log.error("Exception while fetching broken link report", e);
		}
		return result;
	}
	
	/**
	 * Get list of BrokenLinkReportDTO from all refs
	 * 
	 * @param allReferences
	 * @param session
	 * @param keySpace
	 * @param mapPath
	 * @return
	 */
	public List<BrokenLinkReportDTO> processBrokenLinks(Set<String> allReferences, Session session,
			Map<String, String> keySpace, String mapPath) {
		List<BrokenLinkReportDTO> result = new ArrayList<>();
		// One converter per report, shared by every href resolution.
		PathConverter pc = PathConverter.getinstance(session);
		// Maps a resolved path to true when broken and false when valid. It lives for the whole
		// report, so a target that is already known to be broken adds a row for each new source
		// without being resolved again.
		Map<String, Boolean> brokenLinkCache = new HashMap<>();
		Map<String, String> keySpaceForMap ;
		try {
			// This key space is used only to compute titles for report rows; keyrefs are resolved
			// against the keySpace argument. A failure here aborts the whole report with a
			// GuidesException, which getBrokenLinkDTO catches and logs.
			keySpaceForMap = mapUtilities.getKeySpaceForAMap(mapPath, session);
		} catch (ApplicationException e) {
			throw new GuidesException("Failed to create keyspace for map ",e);
		}
		for (String reference : allReferences) {

			// Created per file, so duplicate checks span all seven reference kinds of that file
			// but never carry over to another file. Entries combine the value and the element
			// name.
			Set<String> refString = new HashSet<String>();//stores the references covered

			// The seven properties are scanned in a fixed order and each list of rows is appended,
			// so the report is grouped by file and then by reference kind.
			result.addAll(updateLinkStatus("fmditaTopicrefs", allReferences, keySpace, reference, ReferenceType.TOPICREF,
					pc, session, brokenLinkCache, refString,keySpaceForMap));
			result.addAll(updateLinkStatus("fmditaMaprefs", allReferences, keySpace, reference, ReferenceType.MAPREF, pc,
					session, brokenLinkCache, refString,keySpaceForMap));

			result.addAll(updateLinkStatus("fmditaKeydefrefs", allReferences, keySpace, reference, ReferenceType.KEYDEF,
					pc, session, brokenLinkCache, refString,keySpaceForMap));

			result.addAll(updateLinkStatus("fmditaXrefs", allReferences, keySpace, reference, ReferenceType.XREF, pc,
					session, brokenLinkCache, refString,keySpaceForMap));

			result.addAll(updateLinkStatus("fmditaConrefs", allReferences, keySpace, reference, ReferenceType.CONREF, pc,
					session, brokenLinkCache, refString,keySpaceForMap));

			result.addAll(updateLinkStatus("fmditaImages", allReferences, keySpace, reference, ReferenceType.IMAGE, pc,
					session, brokenLinkCache, refString,keySpaceForMap));

			result.addAll(updateLinkStatus("fmditaObjects", allReferences, keySpace, reference, ReferenceType.MULTIMEDIA,
					pc, session, brokenLinkCache, refString,keySpaceForMap));
		}
		return result;
	}

	// Reads the multi-valued property named by ref from the source's jcr:content node and collects
	// its values into a set, which drops values that compare equal. A missing property gives no
	// rows. A repository error is logged and the rows added so far are returned.
	private List<BrokenLinkReportDTO> updateLinkStatus(String ref, Set<String> allReferences,
			Map<String, String> keySpace, String source, ReferenceType type, PathConverter pc, Session session,
			Map<String, Boolean> brokenLinkCache, Set<String> refString, Map<String, String> keySpaceForMap) {
		List<BrokenLinkReportDTO> result = new ArrayList<>();
		try {
			Node node = session.getNode(source).getNode("jcr:content");
			if (node.hasProperty(ref)) {
				Value[] props = node.getProperty(ref).getValues();
				Set<Value> values = new HashSet<>(Arrays.asList(props));

				for (Value prop : values) {
					String path = prop.getString();
					resolveKeyrefHrefForElement(path, keySpace, source, pc, session, allReferences, result, type,
							brokenLinkCache, refString, keySpaceForMap);
				}
			}
		} catch (RepositoryException e) {
			log.error("Repository exception when getting properties", e);
		}
		return result;
	}

	/**
	 * returns the BrokenLinkReportDTO object needed for the report
	 * 
	 * @param source
	 * @param path
	 * @param type
	 * @param session
	 * @param isKey
	 * @return
	 */
	private BrokenLinkReportDTO getDTO(String source, String path, ReferenceType type, Session session, boolean isKey, Map<String, String> keySpaceForMap) {
		BrokenLinkReportDTO dto = new BrokenLinkReportDTO();
		try {
			dto.setBrokenLinkPath(path);
			dto.setBrokenElement(type.getElement());
			if (isKey) {
				dto.setBrokenReferenceType(type.getKeyAttribute());
			} else {
				dto.setBrokenReferenceType(type.getAttribute());
			}

			dto.setFilePath(source);
			
			dto.setFileType(reportUtils.getType(source));
			dto.setTitle(titleUtils.getTitle(source, session, keySpaceForMap));
			
			String checkedOutBy = reportUtils.getCheckedOutBy(source, session);
			if (checkedOutBy != null) {
				dto.setCheckedOut(true);
				dto.setCheckedOutBy(checkedOutBy);
			}
		} catch (Exception e ) {
			log.error("Exception when calculating title", e);
		}
		return dto;
	}

	/**
	 * Gets both keyref and href for an element from the pair string and calculates
	 * the broken links
	 * 
	 * @param refpair
	 * @param keySpace
	 * @param source
	 * @param pc
	 * @param session
	 * @param allReferences
	 * @param result
	 * @param refType
	 * @param brokenLinkCache
	 */
	private void resolveKeyrefHrefForElement(String refpair, Map<String, String> keySpace, String source,
			PathConverter pc, Session session, Set<String> allReferences, List<BrokenLinkReportDTO> result,
			ReferenceType refType, Map<String, Boolean> brokenLinkCache, Set<String> refString, Map<String, String> keySpaceForMap) {

		// Each stored value is a "keyref,href" pair: "intro,../a.dita" gives keyref "intro" and
		// href "../a.dita", ",a.dita" gives an empty keyref, and "intro," or "intro" gives an
		// empty href. Empty halves are skipped in resolveReference.
		String[] references = refpair.split(",");

		String keyref = references.length == 0 ? "" : references[0];
		String href = references.length < 2 ? "" : references[1];

		// The entry is recorded before resolving, so a repeat of the same value for the same
		// element in this file is skipped. Keyrefs and hrefs share the set, so a string that was
		// checked as a keyref is not checked again as an href.
		if (!refString.contains(keyref+refType.getElement())) {
			refString.add(keyref+refType.getElement());
			resolveReference(keyref, keySpace, source, pc, session, allReferences, result, refType, true, brokenLinkCache,keySpaceForMap);
		}
		if (!refString.contains(href+refType.getElement())) {
			refString.add(href+refType.getElement());
			resolveReference(href, keySpace, source, pc, session, allReferences, result, refType, false, brokenLinkCache,keySpaceForMap);
		}

	}

	/**
	 * Resolves the keyref into a path
	 * 
	 * @param keyRef
	 * @param keySpace
	 * @return
	 */
	private Optional<String> resolveKeyReference(String keyRef, Map<String, String> keySpace) {

		// Splits at the first slash and turns the tail into a fragment. With keySpace {k1 ->
		// /docs/a.dita}, "k1/sec2" resolves to "/docs/a.dita#sec2" and "k1" to "/docs/a.dita". An
		// unknown key, or one mapped to null, gives an empty result, and the caller reports that
		// as broken.
		int slashIndex = keyRef.indexOf("/");
		String key;
		String elementId = "";
		if (slashIndex == -1) {
			key = keyRef;
		} else {
			key = keyRef.substring(0, slashIndex);
			elementId = "#" + keyRef.substring(slashIndex + 1);
		}

		if (keySpace.get(key) != null) {
			return Optional.of(keySpace.get(key) + elementId);
		}

		return Optional.empty();
	}

	/**
	 * Resolves href into a repository path using concrete resouces
	 * 
	 * @param href
	 * @param source
	 * @param pc
	 * @return
	 */
	private Optional<String> resolveHReference(String href, String source, PathConverter pc) {
		// Builds a reference from the source and the href and lets the path converter visit it. A
		// null reference or a null string gives an empty result, which the caller reports as
		// broken.
		com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(source, href).accept(pc);
		if (ref != null) {
			return Optional.ofNullable(ref.getString());
		}
		return Optional.empty();
	}

	/**
	 * Returns whether the referenced file is part of the map, exists, and contains
	 * the referenced element IDs
	 * 
	 * @param ref
	 * @param session
	 * @return
	 */
	private boolean doesReferenceExist(final String ref, final Session session, Set<String> allReferences) {
		// Splits at the first "#": "/docs/a.dita#t1/p2" gives the file "/docs/a.dita" and the
		// element "t1/p2". The file must be in the map's reference set and exist in the
		// repository. For a topic/element pair both IDs must be in the file's ID list, and an
		// empty part after the slash passes on the topic alone. A single ID must be in the list. A
		// repository error counts as not existing.
		int idx = ref.indexOf("#");
		String filePath = (idx == -1) ? ref : ref.substring(0, idx);
		String elementID = (idx == -1) ? "" : ref.substring(idx + 1);

		// check if reference is actually in the map
		if (!allReferences.contains(filePath)) {
			return false;
		}
		
		try {
			if (!session.nodeExists(filePath)) {
				return false;
			}
			if (StringUtils.isNotBlank(elementID)) {
				List<String> idList = getIDStrings(session, filePath);
				// if the references contain / then it is cross referencing with topic and
				// element
				int slashIndex = elementID.indexOf("/");
				if (slashIndex != -1) {
					String topicID = elementID.substring(0, slashIndex);
					if (!idList.contains(topicID)) {
						return false;
					} else {
						String topicElementID = elementID.substring(slashIndex + 1);
						if (StringUtils.isNotBlank(topicElementID) && !idList.contains(topicElementID)) {
							return false;
						}
						return true;
					}
				} else {
					if (!idList.contains(elementID)) {
						return false;
					}
					return true;
				}

			} else {
				return true;
			}

		} catch (RepositoryException e) {
			log.error("Repository Exception at calculating broken reference", e);
			return false;
		}

	}

	@Nonnull
	private List<String> getIDStrings(final Session session, final String filePath) {
		// Reads the comma-separated fmditaIds property, so "t1,p2" gives [t1, p2]. A missing
		// property leaves no non-blank ID to match. The list from Arrays.asList has a fixed size,
		// and a repository error yields an empty list.
		List<String> idList = new ArrayList<String>();
		try {
			Node node = session.getNode(filePath + "/jcr:content");
			String ids = StringUtils.EMPTY;
			if (node.hasProperty("fmditaIds")) {
				ids = node.getProperty("fmditaIds").getString();
			}
			idList = Arrays.asList(ids.split(","));
		} catch (RepositoryException e) {
			log.error("Repository Exception at getting IDs of file : {}", filePath, e);
		}
		return idList;
	}

	/**
	 * The keys can be in top level map as well as weak level map such as mapref,
	 * topicref keydefref The method queries all the maps and gets all the keyspaces
	 * the returns the keyspace map
	 * 
	 * @param root
	 * @param keySpace
	 * @param session
	 */
	public void buildKeySpace(String root, Map<String, String> keySpace, Session session) {

		// we will be iterating only if we find a map
		// and we don't want to rebuild the key space for the same map again
		// Lastly we want to obviously avoid cyclic dependency
		// For these both reasons we will use visited set
		Queue<String> queue = new LinkedList<>();
		// The queue is breadth first and a map is added to visited when it is queued, so a cycle
		// or a map referenced several times is walked once.
		Set<String> visited = new HashSet<>();
		queue.add(root);
		while (!queue.isEmpty()) {

			try {
				String mapPath = queue.poll();
				// Paths that do not exist in the repository are skipped without error.
				if (!session.nodeExists(mapPath)) {
					continue;
				}
				Node node = session.getNode(mapPath).getNode("jcr:content");
				if (node.hasProperty("fmditaKeySpace")) {
					String keySpaceString = node.getProperty("fmditaKeySpace").getString();
					// The stored key space is JSON mapping each key to a value that is passed
					// through UuidUtils.getPathFromUUID. Because existing keys are kept, keys from
					// the root map win over keys from maps reached later, and earlier-visited maps
					// win over later ones.
					Map<String, String> calculatedKeyMap = gson.fromJson(keySpaceString, Map.class);
					calculatedKeyMap.forEach((key, value) -> {
						// For the weak keys if same keys are found we don't want to add it to keyspace
						if (!keySpace.containsKey(key)) {
							keySpace.put(key, UuidUtils.getPathFromUUID(value, session));
						}
					});
				}

				// Now we will query the weak level maps and find if we have any
				// key space

				// collect the topicref, mapref and keydefref values
				ArrayList<Value> values = new ArrayList<>();
				// Only the href half of each "keyref,href" pair is followed, and only when it
				// resolves to a non-null path whose item type is a map. Pairs without an href are
				// ignored.
				if (node.hasProperty("fmditaTopicrefs")) {
					values.addAll(Arrays.asList(node.getProperty("fmditaTopicrefs").getValues()));
				}
				if (node.hasProperty("fmditaMaprefs")) {
					values.addAll(Arrays.asList(node.getProperty("fmditaMaprefs").getValues()));
				}
				if (node.hasProperty("fmditaKeydefrefs")) {
					values.addAll(Arrays.asList(node.getProperty("fmditaKeydefrefs").getValues()));
				}
				for (Value value : values) {
					String topicRef = value.getString();
					String[] reference = topicRef.split(",");
					if (reference.length > 1) {
						String path = UuidUtils.getPathFromUUID(reference[1], session);
						if (path != null && reportUtils.getType(path).equals(ItemType.DITAMAP.toString())) {
							// Outside UUID mode a relative href is resolved against the map that
							// holds it, so the visited check compares absolute paths.
							if (!Environment.isUUID() && !PathUtils.isAbsolutePath(path)
									&& !PathUtils.isAbsoluteURL(path)) {
								path = PathUtils.getAbsolutePath(mapPath, path);
							}
							if (visited.contains(path)) {
								continue;
							}
							visited.add(path);
							queue.add(path);
						}
					}
				}

			} catch (RepositoryException e) {
				log.error("Exception occurred while calculating keySpace", e);
			}
		}
	}

	private void resolveReference(String reference, Map<String, String> keySpace, String source, PathConverter pc,
			Session session, Set<String> allReferences, List<BrokenLinkReportDTO> result, ReferenceType refType,
			boolean isKeyRef, Map<String, Boolean> brokenLinkCache, Map<String, String> keySpaceForMap) {
		// Empty halves of a pair produce no check and no row.
		if (!reference.isEmpty()) {

			String absolutePath = reference;
			String encodedRef;

			// the encoded form is only used for the absolute URL check
			try {
				encodedRef = PathUtils.encodeUrl(reference);
			} catch (Exception e) {
				// If encoding throws, the raw reference is used for the absolute-URL check
				// instead.
				encodedRef = reference;
			}

			// key references and absolute references are not resolved against the source
			if (!Environment.isUUID() && !isKeyRef && !PathUtils.isAbsolutePath(reference)
					&& !PathUtils.isAbsoluteURL(encodedRef)) {
				absolutePath = PathUtils.getAbsolutePath(source, reference);
			}
			// web URLs are not checked
			if (PathUtils.isWebUrl(absolutePath)) {
				return;
			}
			// same-file references are checked against the IDs of the source
			if (reference.contains("#./")) {
				List<String> idList = getIDStrings(session, source);
				String elementID = reference.substring(reference.indexOf("#./") + 3);
				if (!idList.contains(elementID)) {
					result.add(getDTO(source, reference, refType, session, isKeyRef, keySpaceForMap));
				}
				return;
			}
			// "#t1/p2" splits into "t1" and "p2", and every non-blank part must be an ID of the
			// source file. At most one row is added for each reference.
			if (reference.startsWith("#")) {
				List<String> idList = getIDStrings(session, source);
				for (String elementID : reference.substring(1).split("/")) {
					if (StringUtils.isNotBlank(elementID) && !idList.contains(elementID)) {
						result.add(getDTO(source, reference, refType, session, isKeyRef, keySpaceForMap));
						break;
					}
				}

				return;
			}

			// A target that is cached as broken adds a row straight away, and this row carries the
			// resolved path rather than the raw reference.
			if (brokenLinkCache.containsKey(absolutePath) && brokenLinkCache.get(absolutePath)) {
				result.add(getDTO(source, absolutePath, refType, session, isKeyRef, keySpaceForMap));
			} else if (!brokenLinkCache.containsKey(reference)) {

				Optional<String> resolvedRef;

				// Keyrefs go through the key space and hrefs through the path converter. Either
				// result is checked with doesReferenceExist, and the outcome is cached under
				// absolutePath, which for a keyref is the reference itself.
				if (isKeyRef) {
					resolvedRef = resolveKeyReference(reference, keySpace);
				} else {
					resolvedRef = resolveHReference(absolutePath, source, pc);
				}

				if (resolvedRef.isPresent()) {
					if (!doesReferenceExist(resolvedRef.get(), session, allReferences)) {
						brokenLinkCache.put(absolutePath, true);
						result.add(getDTO(source, reference, refType, session, isKeyRef, keySpaceForMap));
					} else {
						brokenLinkCache.put(absolutePath, false);
					}
				} else {
					// An unresolved key or href is cached as broken and reported.
					brokenLinkCache.put(absolutePath, true);
					result.add(getDTO(source, reference, refType, session, isKeyRef, keySpaceForMap));
				}
			}
		}
	}

	// Files are handled one at a time. Each goes to the failed list with a reason, or to the
	// successful list after a rewrite, and a caught error in one file does not stop the others.
	// The session is saved after each file that is parsed, even when no attribute changed.
	public BrokenLinkUpdateResultDTO updateBrokenLink(BrokenLinkUpdateInputDTO inputDTO, Session session) throws ParserConfigurationException, RepositoryException, ApplicationException {

		DomParser domParser = new DomParser();
		domParser.setNonValidating();
		// One parser and one XPath instance are reused for every file; selectNodes replaces the
		// XPath variable resolver on each call.
		XPath xPath = XPathFactory.newInstance().newXPath();

		List<SuccessfulFilesDTO> successfulFilesList = new ArrayList<>();
		List<FailedFilesDTO> failedFilesList = new ArrayList<>();

		BrokenLinkUpdateResultDTO resultDTO = new BrokenLinkUpdateResultDTO(successfulFilesList, failedFilesList);

		ResourceFactory rFactory = ResourceFactory.getInstance(session);
		List<String> paths = inputDTO.getSourcePaths();
		// This key space is used only for file titles. An ApplicationException here ends the call
		// before any file is touched.
		Map<String,String> keySpace = mapUtilities.getKeySpaceForAMap( inputDTO.getMapPath(), session );
		for (String path : paths) {
			String title = "";
			String fileName = "";
			try {

				title = titleUtils.getTitle(path, session , keySpace);
				fileName = session.getNode(path).getName();

				String checkedOutBy = reportUtils.getCheckedOutBy(path, session);
				// A file checked out by another user is reported as failed and is not parsed. A
				// file that is not checked out, or is checked out by the current user, is updated.
				if (StringUtils.isNotEmpty(checkedOutBy) && !StringUtils.equals(checkedOutBy, session.getUserID())) {
					failedFilesList.add(new FailedFilesDTO(title, fileName, path, "File is checked out"));
				} else {

					Node node = session
							.getNode(path + "/jcr:content/renditions/original/jcr:content");
					InputStream input = node.getProperty("jcr:data").getBinary().getStream();

					// The DOM is edited in place by processBrokenLink and then passed to
					// reportUtils.extracted before the session is saved.
					Document document = domParser.parse(input);

					boolean isUpdateFailed = processBrokenLink(inputDTO, document, failedFilesList, path, title, fileName, xPath);
					reportUtils.extracted(rFactory, path, document);
					session.save();
					// A true result means the matched attributes were rewritten. On false the
					// reason is already in the failed list, so nothing more is added here.
					if (isUpdateFailed) {
						successfulFilesList.add(new SuccessfulFilesDTO(title, fileName, path));
					}
				}
			} catch (RepositoryException e) {
				failedFilesList.add(new FailedFilesDTO(title, fileName, path, e.getMessage()));
				log.error("Repository Exception for file {}", path, e);
			} catch (TransformerException | SAXException | IOException e) {
				failedFilesList.add(new FailedFilesDTO(title, fileName, path, e.getMessage()));
				log.error("Parsing Exception for file {}", path, e);
			} catch (ApplicationException e) {
				failedFilesList.add(new FailedFilesDTO(title, fileName, path, e.getMessage()));
				log.error("Application Exception for file {}", path, e);
			} 

		}
		return resultDTO;
	}

	// Returns true after setting every matched attribute to the fixed link. Each false return
	// first adds exactly one failed entry, and any exception is caught here and recorded the same
	// way.
	private boolean processBrokenLink(BrokenLinkUpdateInputDTO inputDTO, Document document,
			List<FailedFilesDTO> failedFilesList, String path, String title, String fileName, XPath xPath) {

		try {

			String attributeType = inputDTO.getBrokenLinkType();
			String brokenElement = inputDTO.getBrokenElement();
			// An empty element name matches any element.
			if (StringUtils.isEmpty(brokenElement)) {
				brokenElement = "*";
			}
			if (StringUtils.isBlank(attributeType)) {
				failedFilesList.add(new FailedFilesDTO(title, fileName, path, "Invalid attribute type"));
				return false;
			}

			String brokenLinkText = inputDTO.getBrokenLink();
			String[] elements = { brokenElement };

			// If key is keydef append with glossref key attr
			if ("keydef".equals(brokenElement)) {
				// This lets a broken key be fixed on keydef or glossref elements in one query.
				elements = new String[] { brokenElement, "glossref" };
			}
			NodeList nodeList = selectNodes(xPath, document, attributeType, brokenLinkText, elements);

			// handle case when broken link has path relative to map file
			// 1. When path is relative to map AND has # in it
			// 2. When path is relative to map and NO # in it.
			// Conversion to moduleUUID will break #2. Calculate relative urls only for
			// those broken links
			if (nodeList.getLength() == 0 && !Environment.isUUID()) {
				String parentPath = PathUtils.getNodeParentPath(path);
				// The retry uses the link made relative to the file's parent folder and matches
				// only the given element; glossref is not added on this path.
				String brokenLinkRel = PathUtils.getRelativePath(parentPath, brokenLinkText);
				nodeList = selectNodes(xPath, document, attributeType, brokenLinkRel, brokenElement);

				// 3. For path with # where the first half of the element Id is considered as the
				// element Id while the later half is considered as an element name
				// Example : In Sample_PhotoBook.ditamap fmdita.begin_series-process reference is
				// pointing to begin_series_process since fmdita.begin_series fails the doc has
				// to be parsed twice to ensure right detection
				if (brokenLinkText.contains("#")) {

					// As a last resort only the part from the final "#" is searched:
					// "a.dita#t1/p2" is searched as "#t1/p2", and only when the relative search
					// found nothing.
					String reference = brokenLinkText.substring(brokenLinkText.lastIndexOf('#'));
					nodeList = nodeList.getLength() == 0
							? selectNodes(xPath, document, attributeType, reference, brokenElement)
							: nodeList;

				}
			}

			if (nodeList.getLength() == 0) {
				log.debug("Link not found for element {} with attribute {} and value {}", brokenElement, attributeType,
						brokenLinkText);
				failedFilesList.add(new FailedFilesDTO(title, fileName, path, "Link not found in the document"));
				return false;
			}

			// Only element nodes are changed. The attribute named by the broken link type has its
			// value replaced in the DOM.
			for (int i = 0; i < nodeList.getLength(); i++) {
				org.w3c.dom.Node attributeNode = nodeList.item(i);
				if (attributeNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

					attributeNode.getAttributes().getNamedItem(attributeType).setTextContent(inputDTO.getFixedLink());
				}
			}

		} catch (XPathExpressionException e) {
			failedFilesList.add(new FailedFilesDTO(title, fileName, path, e.getMessage()));
			log.error("Xpath Exception while updating broken link", e);
			return false;
		} catch (Exception e) {
			failedFilesList.add(new FailedFilesDTO(title, fileName, path, e.getMessage()));
			log.error("Exception while updating broken link", e);
			return false;
		}

		return true;
	}

	private NodeList selectNodes(XPath xPath, Document document, String attribute, String value, String... elements)
			throws XPathExpressionException {
		StringBuilder expression = new StringBuilder("//*");
		if (!Arrays.asList(elements).contains(ANY_ELEMENT)) {
			expression.append('[');
			for (int i = 0; i < elements.length; i++) {
				if (i > 0) {
					expression.append(" or ");
				}
				expression.append("name()=$element").append(i);
			}
			expression.append(']');
		}
		expression.append("[@*[name()=$attribute]=$value]");
		// The resolver is replaced on the shared XPath instance before compiling, so the compiled
		// expression sees this call's values. A name elementN maps to index N of the elements
		// array.
		xPath.setXPathVariableResolver(variable -> {
			String name = variable.getLocalPart();
			if ("attribute".equals(name)) {
				return attribute;
			}
			if ("value".equals(name)) {
				return value;
			}
			return elements[Integer.parseInt(name.substring("element".length()))];
		});
		return (NodeList) xPath.compile(expression.toString()).evaluate(document, XPathConstants.NODESET);
	}
}
