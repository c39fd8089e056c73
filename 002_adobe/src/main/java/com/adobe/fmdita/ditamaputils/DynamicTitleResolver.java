package com.adobe.fmdita.ditamaputils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.guides.core.exception.DitaException;

/**
 * Resolves titles that use keys (e.g. &lt;keyword keyref="product"/&gt;) against the keys of a
 * root map: a key's keyword or navigation title, else the title of the file the key points to.
 */
public class DynamicTitleResolver {

	private static final Logger log = LoggerFactory.getLogger(DynamicTitleResolver.class);

	private final String rootMapPath;
	/**
	 * Null until loadKeys runs. The key-space constructor sets it empty, so only keyTargets are
	 * used there.
	 */
	private Map<String, Key> keys;
	private final Map<String, String> keyTargets;

	/** Uses the keys of the root map, read on first use; no keys when the path is null. */
	public DynamicTitleResolver(String rootMapPath) {
		this.rootMapPath = rootMapPath;
		this.keyTargets = new HashMap<>();
	}

	/** @param keySpace key name to the path of the file it points to */
	public DynamicTitleResolver(Map<String, String> keySpace) {
		this.rootMapPath = null;
		this.keys = new HashMap<>();
		// Keeps the caller's map itself, so later changes to it are seen here.
		this.keyTargets = keySpace == null ? new HashMap<>() : keySpace;
	}

	/**
	 * Reads the root map's keys once per resolver. Later calls reuse them.
	 */
	private void loadKeys(Session session)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
		if (keys == null) {
			keys = rootMapPath == null ? new HashMap<>() : new MapDocument(session.getNode(rootMapPath)).getKeySpace();
		}
	}

	/** @return the resolved title of the working copy of the DITA file at path */
	public String getTitle(String path, Session session)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
		loadKeys(session);
		return resolve(new DitaDoc(session.getNode(path)), session);
	}

	/**
	 * @param renditionPath the node holding the content to read (e.g. the original rendition of a version)
	 * @return the resolved title of that content of the file at path
	 */
	public String getVersionTitle(String path, String renditionPath, Session session)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
		loadKeys(session);
		Node data = session.getNode(renditionPath);
		try (InputStream in = data.getProperty("jcr:data").getBinary().getStream()) {
			DitaDoc doc = new DitaDoc(in, new ProfileCache().getDomParserFromPath(path, session));
			return resolve(doc, session);
		}
	}

	/**
	 * Takes only a direct child of the root as the title, matched by element name or by class. A
	 * title nested deeper, e.g. in a section, is ignored.
	 */
	private String resolve(DitaDoc doc, Session session) {
		Element root = doc.getDocument().getDocumentElement();
		for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ("title".equals(n.getNodeName()) || Utils.hasClass((Element) n, "topic/title"))) {
				// Runs of whitespace, including line breaks, collapse to one space.
				return text(n, session).trim().replaceAll("\\s+", " ");
			}
		}
		// Falls back to the root's title attribute. Gives "" when that is absent too.
		return root.getAttribute("title").trim();
	}

	/**
	 * Joins text depth-first, and puts a key's text in place of each empty keyref element.
	 */
	private String text(org.w3c.dom.Node node, Session session) {
		if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE || node.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
			return node.getNodeValue();
		}
		if (node instanceof Element) {
			String keyref = ((Element) node).getAttribute("keyref").trim();
			// A keyref element with its own text keeps that text. Only an empty one is replaced.
			if (!keyref.isEmpty() && node.getTextContent().trim().isEmpty()) {
				// For "product/name", only the key "product" is looked up.
				String value = keyText(keyref.contains("/") ? keyref.substring(0, keyref.indexOf('/')) : keyref, session);
				// An unknown key falls through to the element's own children.
				if (value != null) {
					return value;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (org.w3c.dom.Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			sb.append(text(c, session));
		}
		return sb.toString();
	}

	/** @return the text a key stands for, or null when it is not known */
	private String keyText(String key, Session session) {
		Key def = keys.get(key);
		// A keyword or navtitle in the key definition wins over the file the key points to.
		if (def != null && def.getContent() != null) {
			String text = keywordOf(def.getContent());
			if (text != null && !text.isEmpty()) {
				return text;
			}
		}
		// keyTargets is used only when the key is not in keys.
		String target = def != null ? def.getHref() : keyTargets.get(key);
		// Only absolute repository paths are opened. Relative targets give null.
		if (target != null && target.startsWith("/")) {
			try {
				return new DitaDoc(session.getNode(target)).getTitle();
			} catch (Exception e) {
				log.debug("Unable to read title of key target {}", target, e);
			}
		}
		return null;
	}

	/** @return text of the keyword, else the navigation title, in the topicmeta of a key definition */
	private static String keywordOf(String keydefXml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A DOCTYPE makes parsing fail, and the catch turns that into null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element keydef = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(keydefXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String keyword = first(keydef, "keyword");
			return keyword != null ? keyword : first(keydef, "navtitle");
		} catch (Exception e) {
			// Malformed key content gives null, so the key's href is tried next.
			return null;
		}
	}

	private static String first(Element e, String name) {
		org.w3c.dom.NodeList list = e.getElementsByTagName(name);
		// Takes the first match in document order at any depth, trimmed.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}
}
