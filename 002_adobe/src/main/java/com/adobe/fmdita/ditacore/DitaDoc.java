package com.adobe.fmdita.ditacore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

/**
 * A parsed DITA document (topic or map) with the references it holds.
 */
public class DitaDoc {

	/** Kind of document, told by the class attribute of the root element. */
	public enum DocumentType {
		/**
		 * MAP is tested before TOPIC. A root matching neither is OTHER.
		 */
		TOPIC, MAP, OTHER
	}

	/**
	 * Relative to the asset node. When present, it is read instead of the asset's jcr:content.
	 */
	private static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";

	private final Document document;
	private final String docPath;

	public DitaDoc(InputStream stream, DomParser parser) throws SAXException, IOException {
		// No document path is known here, so resolve leaves relative hrefs as they are.
		this.document = parser.parse(stream);
		this.docPath = null;
	}

	/** Reads the working copy of a DITA asset, with the parser of its profile. */
	public DitaDoc(Node node) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		// Each call builds a new ProfileCache. Pass a shared one when reading many files.
		this(node, node, new ProfileCache());
	}

	public DitaDoc(Node node, ProfileCache cache)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		this(node, node, cache);
	}

	/**
	 * @param contentNode the node holding the content, e.g. the frozen node of a version
	 * @param pathBase    the asset the content belongs to: its path picks the profile and is the document path
	 */
	public DitaDoc(Node contentNode, Node pathBase)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		this(contentNode, pathBase, new ProfileCache());
	}

	public DitaDoc(Node contentNode, Node pathBase, ProfileCache cache)
			throws RepositoryException, ParserConfigurationException, SAXException, IOException {
		this.docPath = pathBase.getPath();
		// The profile is chosen by pathBase, not contentNode, so content read from elsewhere (e.g.
		// a frozen node) is parsed as its asset would be.
		DomParser parser = cache.getDomParserFromNode(pathBase);
		try (InputStream in = read(contentNode, pathBase)) {
			this.document = parser.parse(in);
		}
		// The parsed Document carries the asset path as its URI.
		document.setDocumentURI(docPath);
	}

	/**
	 * The content of contentNode as the jobs see it (UUID references as paths, converted as pathBase's),
	 * as stored when it can't be converted.
	 */
	static InputStream read(Node contentNode, Node pathBase) throws RepositoryException, IOException {
		byte[] content;
		// Read fully first so the same bytes can still be returned when conversion fails.
		try (InputStream in = getContent(contentNode)) {
			content = IOUtils.toByteArray(in);
		}
		try {
			// Converted under pathBase's path, so version content is treated as the asset's.
			JcrResource res = ResourceFactory.getInstance(pathBase.getSession()).visit(new PathReference(pathBase.getPath()));
			// No resource or no reader means the content is returned as stored.
			if (res != null && res.getDdc_reader() != null) {
				return res.getDdc_reader().stream2stream(res.getPath(), new ByteArrayInputStream(content));
			}
		} catch (Exception e) {
			// read as stored: the parser reports what is wrong with the content
		}
		return new ByteArrayInputStream(content);
	}

	private static InputStream getContent(Node node) throws RepositoryException {
		// The original rendition, when present, is preferred over jcr:content.
		if (node.hasNode(ORIGINAL)) {
			return node.getNode(ORIGINAL).getProperty("jcr:data").getBinary().getStream();
		}
		return node.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream();
	}

	public Document getDocument() {
		return document;
	}

	/** @return repository path of the document, null when read from a stream */
	public String getDocPath() {
		return docPath;
	}

	public String getEncoding() {
		// Null when the XML declaration names no encoding. UTF-8 is then used, the XML default.
		String encoding = document.getXmlEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}

	public DocumentType getDocumentType() {
		Element root = document.getDocumentElement();
		if (Utils.hasClass(root, "map/map")) {
			return DocumentType.MAP;
		}
		if (Utils.hasClass(root, "topic/topic")) {
			return DocumentType.TOPIC;
		}
		return DocumentType.OTHER;
	}

	public Object query(String xpath, QName returnType) throws XPathExpressionException {
		// Each call builds a new XPath with no namespace context, so a prefixed name in the
		// expression fails.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document, returnType);
	}

	/** @return text of the title of the root element (title element, else title attribute), or empty */
	public String getTitle() {
		Element root = document.getDocumentElement();
		// Only direct children of the root are checked, and the first match wins. getAttribute
		// gives "" when there is no title attribute.
		for (org.w3c.dom.Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ("title".equals(child.getNodeName())
					|| Utils.hasClass((Element) child, "topic/title"))) {
				return child.getTextContent().trim();
			}
		}
		return root.getAttribute("title").trim();
	}

	/** @return the references of all elements */
	public List<Reference> getReferences(boolean withData) {
		return getReferences(e -> true, withData);
	}

	/**
	 * @param filter   elements whose references are taken (all when null)
	 * @param withData whether data attributes (object elements) count as references too
	 * @return href, conref, keyref and conkeyref references of the matching elements, in document order
	 */
	public List<Reference> getReferences(Predicate<Element> filter, boolean withData) {
		List<Reference> refs = new ArrayList<>();
		// "*" yields every element, root included, in document order.
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// A null filter takes every element.
			if (filter != null && !filter.test(e)) {
				continue;
			}
			add(refs, e, "href", Reference.ReferenceType.HREF);
			add(refs, e, "conref", Reference.ReferenceType.CONREF);
			add(refs, e, "keyref", Reference.ReferenceType.KEYREF);
			add(refs, e, "conkeyref", Reference.ReferenceType.CONKEYREF);
			// Data attributes are added only when withData is true.
			if (withData) {
				add(refs, e, "data", Reference.ReferenceType.DATA);
			}
		}
		return refs;
	}

	private static void add(List<Reference> refs, Element e, String attr, Reference.ReferenceType type) {
		// DOM gives "" for an absent attribute, so absent and blank values add nothing. Values are
		// trimmed.
		String value = e.getAttribute(attr).trim();
		if (!value.isEmpty()) {
			refs.add(new Reference(value, type));
		}
	}

	/** @return href and keyref references of topicrefs inside relationship tables */
	public List<Reference> getAllRelTableTopicRefs() {
		// Only topicrefs with a reltable ancestor at any depth. getReferences also adds their
		// conref and conkeyref.
		return getReferences(e -> Utils.hasClass(e, "map/topicref") && inRelTable(e), false);
	}

	private static boolean inRelTable(Element e) {
		// Walks up until the Document node, which is not an Element.
		for (org.w3c.dom.Node p = e.getParentNode(); p instanceof Element; p = p.getParentNode()) {
			if (Utils.hasClass((Element) p, "map/reltable")) {
				return true;
			}
		}
		return false;
	}

	/** @return targets (absolute where the document path is known) of references marked processing-role="resource-only" */
	public Set<String> getResourceOnlyReferences() {
		return hrefsOf(e -> "resource-only".equals(e.getAttribute("processing-role")));
	}

	/** @return targets (absolute where the document path is known) of key definitions (elements with a keys attribute) */
	public Set<String> getKeyDefTargets() {
		return hrefsOf(e -> !e.getAttribute("keys").trim().isEmpty());
	}

	private Set<String> hrefsOf(Predicate<Element> filter) {
		Set<String> hrefs = new LinkedHashSet<>();
		for (Reference ref : getReferences(filter, false)) {
			// Only HREF targets count. keyref and conref values of the same elements are left out.
			if (ref.getType() == Reference.ReferenceType.HREF) {
				hrefs.add(resolve(ref.getResourcePath()));
			}
		}
		return hrefs;
	}

	private String resolve(String href) {
		String docPath = getDocPath();
		if (docPath == null || href.isEmpty() || href.startsWith("/") || href.contains("://")) {
			return href;
		}
		// E.g. /content/dam/a/m.ditamap with ../t/x.dita gives /content/dam/t/x.dita. concat
		// returns null when ".." climbs above the root, and the href is then kept.
		String resolved = org.apache.commons.io.FilenameUtils.concat(
				org.apache.commons.io.FilenameUtils.getFullPathNoEndSeparator(docPath), href);
		// concat uses the platform separator, so it is turned back into "/".
		return resolved == null ? href : org.apache.commons.io.FilenameUtils.separatorsToUnix(resolved);
	}

	/** @return the document as XML, keeping its doctype and encoding */
	public InputStream serialize() throws TransformerException {
		return serialize(document, getEncoding());
	}

	/** @return doc as XML in the given encoding, keeping its doctype */
	public static InputStream serialize(org.w3c.dom.Document doc, String encoding) throws TransformerException {
		// An identity transform: the DOM is written out unchanged apart from the output properties
		// below.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		org.w3c.dom.DocumentType doctype = doc.getDoctype();
		if (doctype != null) {
			// Only the public and system ids are carried over. A doctype without them is not
			// written.
			if (doctype.getPublicId() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
			}
			if (doctype.getSystemId() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		// The whole output is held in memory.
		return new ByteArrayInputStream(out.toByteArray());
	}
}
