package com.adobe.fmdita.ditacore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.guides.core.exception.DitaException;

/**
 * A DITA map read from the repository or from disk: its table of contents and its key space,
 * including the keys of the maps it references.
 */
public class MapDocument extends DitaDoc {

	private static final Logger log = LoggerFactory.getLogger(MapDocument.class);

	private final Node fileNode;
	private final String docPath;
	private final DomParser parser;

	public MapDocument(Node node) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		this(node, new ProfileCache().getDomParserFromNode(node));
	}

	public MapDocument(Node node, DomParser parser) throws RepositoryException, SAXException, IOException {
		super(read(node, node), parser);
		this.fileNode = node;
		this.docPath = node.getPath();
		this.parser = parser;
		// Only maps read from a repository node get their path as document URI; the disk and
		// resource constructors leave it unset.
		getDocument().setDocumentURI(docPath);
	}

	/** Reads a map from disk; referenced maps are looked up relative to it on disk. */
	public MapDocument(String diskPath, DomParser parser) throws SAXException, IOException {
		super(new ByteArrayInputStream(Files.readAllBytes(Paths.get(diskPath))), parser);
		// With no node, open() looks up referenced maps on disk with this same parser.
		this.fileNode = null;
		this.docPath = diskPath;
		this.parser = parser;
	}

	public MapDocument(JcrResource res, Session session) throws Exception {
		this(res, session, ProfileService.getProfileByPath(res.getPath(), session).schema.getParser());
	}

	private MapDocument(JcrResource res, Session session, DomParser parser) throws Exception {
		super(res.readResourceAsStream(), parser);
		this.docPath = res.getPath();
		// When the resource path is not a repository node, referenced maps are looked up on disk
		// by their absolute path.
		this.fileNode = session.nodeExists(docPath) ? session.getNode(docPath) : null;
		this.parser = parser;
	}

	/** @return the map's asset node, or null when the map was read from disk */
	public Node getFileNode() {
		return fileNode;
	}

	@Override
	public String getDocPath() {
		return docPath;
	}

	/** @return the href made absolute against the folder of the document at docPath */
	public String getAdjustedAbsolutePath(String docPath, String href) {
		// Absolute hrefs are returned without normalizing.
		if (href.startsWith("/")) {
			return href;
		}
		// Example: docPath "/a/maps/m.ditamap" with href "../t/x.dita" gives "/a/t/x.dita". The
		// result is null when ".." climbs above the root.
		String parent = FilenameUtils.getFullPathNoEndSeparator(docPath);
		return FilenameUtils.normalize(parent + "/" + href, true);
	}

	/** @return href, conref, keyref and conkeyref references in the map */
	public List<Reference> getReferences() {
		return getReferences(e -> true, false);
	}

	/** @return the navigation entries of the map, in order */
	public List<MapTOCEntry> getTOC() {
		List<MapTOCEntry> toc = new ArrayList<>();
		// Only direct children of the root are read; MapTOCEntry builds the nested levels.
		for (org.w3c.dom.Node child = getDocument().getDocumentElement().getFirstChild(); child != null;
				child = child.getNextSibling()) {
			if (child instanceof Element && MapTOCEntry.isTocElement((Element) child)) {
				toc.add(new MapTOCEntry((Element) child));
			}
		}
		return toc;
	}

	/** @return the map as XML text */
	public String getSerialized() {
		return DomUtils.getXML(getDocument());
	}

	/**
	 * Keys defined in this map and the maps it references. A key defined more than once keeps its
	 * first definition; definitions in this map come before those of referenced maps.
	 *
	 * @throws DitaException when a referenced map exists but cannot be read
	 */
	public Map<String, Key> getKeySpace() throws DitaException {
		// Insertion order holds, so this map's keys come first, then those of referenced maps in
		// reference order.
		Map<String, Key> keys = new LinkedHashMap<>();
		collectKeys(this, keys, new HashSet<>());
		return keys;
	}

	private static void collectKeys(MapDocument map, Map<String, Key> keys, Set<String> visited) throws DitaException {
		// Each path is read once, which stops cycles such as A→B→A and ignores a map referenced
		// twice.
		if (!visited.add(map.getDocPath())) {
			return;
		}
		DomUtils domUtils = new DomUtils();
		List<String> submaps = new ArrayList<>();
		// All descendants are visited in document order, so key definitions nested at any depth
		// count.
		NodeList all = map.getDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (!e.getAttribute("keys").trim().isEmpty()) {
				// putAll overwrites, so keeping the first definition depends on getDistinctKeys
				// returning no key already in keys.
				keys.putAll(domUtils.getDistinctKeys(e, keys, map.getDocPath()));
			}
			String submap = map.getSubmapPath(e);
			if (submap != null) {
				submaps.add(submap);
			}
		}
		// Referenced maps are opened only after every element of this map is done. The walk is
		// depth first: if A references B and C, and B references D, the order is A, B, D, C.
		for (String path : submaps) {
			MapDocument child = map.open(path);
			// Null means the map does not exist, and it is skipped. A map that exists but cannot
			// be read throws instead.
			if (child != null) {
				collectKeys(child, keys, visited);
			}
		}
	}

	/** @return absolute path of the map a local map reference points to, else null */
	private String getSubmapPath(Element e) {
		String href = e.getAttribute("href").trim();
		// Only topicref-class elements with a non-empty href can point to a map.
		if (href.isEmpty() || !Utils.hasClass(e, "map/topicref")) {
			return null;
		}
		String scope = e.getAttribute("scope");
		// A missing or "local" scope is followed; peer and external are not.
		if ("peer".equals(scope) || "external".equals(scope)) {
			return null;
		}
		// The fragment is dropped: "sub.ditamap#id" becomes "sub.ditamap".
		String file = href.contains("#") ? href.substring(0, href.indexOf('#')) : href;
		// Either the format attribute is exactly "ditamap" or the extension is, in any case.
		if (!"ditamap".equals(e.getAttribute("format")) && !"ditamap".equalsIgnoreCase(FilenameUtils.getExtension(file))) {
			return null;
		}
		try {
			// The path is percent-decoded, so "my%20map.ditamap" becomes "my map.ditamap";
			// URLDecoder also turns "+" into a space. An unknown encoding name raises an
			// IOException, and the reference is then skipped.
			return getAdjustedAbsolutePath(docPath, URLDecoder.decode(file, getEncoding()));
		} catch (IOException ex) {
			return null;
		}
	}

	private MapDocument open(String path) throws DitaException {
		try {
			// A repository map reads its referenced maps through its own node's session.
			if (fileNode != null) {
				Session session = fileNode.getSession();
				if (!session.nodeExists(path)) {
					log.debug("Referenced map {} of {} not found", path, docPath);
					return null;
				}
				// This constructor picks a parser from the referenced node's profile rather than
				// reusing this map's parser.
				return new MapDocument(session.getNode(path));
			}
			if (!Files.exists(Paths.get(path))) {
				log.debug("Referenced map {} of {} not found", path, docPath);
				return null;
			}
			return new MapDocument(path, parser);
		} catch (RepositoryException | ParserConfigurationException | SAXException | IOException e) {
			throw new DitaException("Unable to read map " + path + " referenced from " + docPath + ": " + e.getMessage());
		}
	}

	/**
	 * @return glossary keys of the map and the maps it references: key name to the absolute path of its glossary entry
	 * @throws DitaException when a referenced map exists but cannot be read
	 */
	public Map<String, String> getGlossaryKeySpace() throws DitaException {
		return collectGlossary(new LinkedHashMap<>(), new HashSet<>());
	}

	private Map<String, String> collectGlossary(Map<String, String> glossary, Set<String> visited) throws DitaException {
		// Visit-once by path, as in getKeySpace, so cycles end and a shared map adds nothing
		// twice.
		if (!visited.add(docPath)) {
			return glossary;
		}
		List<String> submaps = new ArrayList<>();
		NodeList all = getDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String href = e.getAttribute("href").trim();
			// This comes before the glossref test because that test ends the iteration for every
			// other element.
			String submap = getSubmapPath(e);
			if (submap != null) {
				submaps.add(submap);
			}
			if (!Utils.hasClass(e, "glossref-d/glossref") || href.isEmpty()) {
				continue;
			}
			// Each key of the glossref maps to the same entry. An empty keys attribute splits into
			// [""], which is skipped.
			for (String key : e.getAttribute("keys").trim().split("\\s+")) {
				if (!key.isEmpty()) {
					// putIfAbsent keeps the first definition: this map's before those of
					// referenced maps.
					glossary.putIfAbsent(key, getAdjustedAbsolutePath(docPath, href));
				}
			}
		}
		for (String path : submaps) {
			MapDocument child = open(path);
			if (child != null) {
				child.collectGlossary(glossary, visited);
			}
		}
		return glossary;
	}
}
