package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An entry of a map's table of contents: a topicref element with its child entries.
 */
public class MapTOCEntry {

	/** Metadata given for the entry in its topicmeta element. */
	public static class TopicMeta {
		/**
		 * Each field is the trimmed text of that child of topicmeta, or null when there is no such
		 * child.
		 */
		public String navTitle;
		public String linkText;
		public String shortDesc;
		public String author;
		public String copyright;
		public String keywords;
		public String publisher;
	}

	private final Element element;
	private final String originalHref;
	/**
	 * setHref changes only this value; getOriginalHref keeps the text from the map.
	 */
	private String href;
	private final List<MapTOCEntry> entries = new ArrayList<>();

	public MapTOCEntry(Element element) {
		this.element = element;
		this.originalHref = element.getAttribute("href").trim();
		this.href = originalHref;
		// Only entry children are followed. A resource-only topicref is skipped together with
		// everything nested under it.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && isTocElement((Element) child)) {
				entries.add(new MapTOCEntry((Element) child));
			}
		}
	}

	/** Topicrefs that navigate, i.e. not relationship tables or resource-only references. */
	static boolean isTocElement(Element e) {
		// The class test also keeps out reltables and any other non-topicref element.
		return Utils.hasClass(e, "map/topicref") && !"resource-only".equals(e.getAttribute("processing-role"));
	}

	public Element getElement() {
		return element;
	}

	public NamedNodeMap getAttributes() {
		return element.getAttributes();
	}

	public List<MapTOCEntry> getEntries() {
		return entries;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	/** @return the href as written in the map */
	public String getOriginalHref() {
		return originalHref;
	}

	/** @return navigation title from topicmeta, else the navtitle attribute, else empty */
	public String getTitle() {
		TopicMeta meta = getTopicMeta();
		// An empty navtitle in topicmeta falls back to the attribute.
		if (meta != null && meta.navTitle != null && !meta.navTitle.isEmpty()) {
			return meta.navTitle;
		}
		// Trimmed here, but getNavTitle returns the attribute untrimmed.
		return element.getAttribute("navtitle").trim();
	}

	/** @return the format attribute, else "ditamap" or "dita" told by the href's extension */
	public String getFormat() {
		String format = element.getAttribute("format").trim();
		if (!format.isEmpty()) {
			return format;
		}
		// This uses the current href, so it follows setHref. Examples: "a.DITAMAP" gives
		// "ditamap", "t.xml#x" gives "dita", "" gives "dita" and "i.PNG" gives "png".
		String ext = FilenameUtils.getExtension(href.contains("#") ? href.substring(0, href.indexOf('#')) : href);
		if ("ditamap".equalsIgnoreCase(ext)) {
			return "ditamap";
		}
		return ext.isEmpty() || "xml".equalsIgnoreCase(ext) ? "dita" : ext.toLowerCase();
	}

	public String getScope() {
		return element.getAttribute("scope").trim();
	}

	/** @return the element name, e.g. topicref or chapter */
	public String getLocalName() {
		return element.getNodeName();
	}

	public String getNavTitle() {
		return element.getAttribute("navtitle");
	}

	public String getAudience() {
		return element.getAttribute("audience");
	}

	public String getProduct() {
		return element.getAttribute("product");
	}

	public String getPlatform() {
		return element.getAttribute("platform");
	}

	public String getDeliveryTarget() {
		return element.getAttribute("deliveryTarget");
	}

	public String getSearch() {
		return element.getAttribute("search");
	}

	public String getTOC() {
		return element.getAttribute("toc");
	}

	public String getLockTitle() {
		return element.getAttribute("locktitle");
	}

	public boolean getExcludeFromTOC() {
		// Only the exact value "no" excludes; a missing attribute or "No" keeps the entry.
		return "no".equals(element.getAttribute("toc"));
	}

	public boolean getExcludeFromSearch() {
		return "no".equals(element.getAttribute("search"));
	}

	/** @return the topicmeta of the entry, or null when it has none */
	public TopicMeta getTopicMeta() {
		// Only the first topicmeta child is read.
		Element topicmeta = child(element, "map/topicmeta");
		if (topicmeta == null) {
			return null;
		}
		// Built fresh on each call; changing it does not alter the element.
		TopicMeta meta = new TopicMeta();
		meta.navTitle = text(topicmeta, "topic/navtitle");
		meta.linkText = text(topicmeta, "map/linktext");
		meta.shortDesc = text(topicmeta, "map/shortdesc");
		meta.author = text(topicmeta, "topic/author");
		meta.copyright = text(topicmeta, "topic/copyright");
		meta.keywords = text(topicmeta, "topic/keywords");
		meta.publisher = text(topicmeta, "topic/publisher");
		return meta;
	}

	/** @return child elements that are neither entries nor topicmeta, copied */
	public List<DitaElement> getUnparsedElements() {
		List<DitaElement> list = new ArrayList<>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// This filters by class, not isTocElement, so a resource-only topicref is neither an
			// entry nor an unparsed element.
			if (child instanceof Element && !Utils.hasClass((Element) child, "map/topicref")
					&& !Utils.hasClass((Element) child, "map/topicmeta")) {
				list.add(new DitaElement((Element) child));
			}
		}
		return list;
	}

	private static Element child(Element parent, String cls) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && Utils.hasClass((Element) child, cls)) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String text(Element parent, String cls) {
		Element e = child(parent, cls);
		// getTextContent includes the text of all descendants, unlike DitaElement.text.
		return e == null ? null : e.getTextContent().trim();
	}
}
