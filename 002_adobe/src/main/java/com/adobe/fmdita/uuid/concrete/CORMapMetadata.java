/*
 * Records a DITA map's outgoing links as repository metadata on the map's jcr:content node, then
 * passes control down the chain. execute sorts each forward link by its class attribute into
 * keydef, mapref or topicref lists, and gathers the distinct resource paths into fmDependents. It
 * then calls updateKeySpace, which queries the parsed document for key definitions, and
 * updateConrefs, which records content references. Finally it inserts a CORUpdateTitle step after
 * itself before continuing. The parsed doc, the XPath query helper and the session must already be
 * set on the payload.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.PostProcessCommonUtils;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.CORUpdateTitle;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CORMapMetadata extends CORDefaultPostProcess {

	private static final Logger logger = LoggerFactory.getLogger(CORMapMetadata.class);
	private final Gson gson = new Gson();
	private final PostProcessCommonUtils utils = new PostProcessCommonUtils();

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			String filePath = t.path;

			// Each list entry has the form "keyref,path": a key-only link gives "prod," and an
			// href-only link gives ",path", so the comma is always present.
			ArrayList<String> topicrefsMap = new ArrayList<String>();
			ArrayList<String> topicrefs = new ArrayList<String>();
			ArrayList<String> keyDefs = new ArrayList<String>();
			ArrayList<String> mapRefs = new ArrayList<String>();
			String keyref, _class, filepath, relPath;
			List<DitaLink> links = t.forwardRefs;

			for (DitaLink link : links) {
				Reference href = link.href;
				keyref = link.keyref;
				_class = link._class;
				if (keyref == null) {
					keyref = StringUtils.EMPTY;
				}
				// Links carrying neither a non-blank keyref nor an href are skipped entirely.
				if (!StringUtils.isBlank(keyref) || href != null) {
					filepath = StringUtils.EMPTY;
					relPath = StringUtils.EMPTY;
					if (href != null) {
						filepath = href.extractNonHash();
						// A relPath of null keeps hrefs without a resource path out of
						// fmDependents, while the filepath still goes into the keyref list.
						if (href.getResourcePath() != null) {
							relPath = filepath;
						} else {
							relPath = null;
						}
					}

					// The keydef and glossref test must come first because those class values also
					// contain "map/topicref"; anything not matching keydef, glossref or mapref
					// counts as a topicref.
					if (_class.contains("map/topicref mapgroup-d/keydef") || _class.contains("map/topicref glossref-d/glossref")) {
						keyDefs.add(keyref + "," + filepath);
					} else if (_class.contains("mapref")) {
						mapRefs.add(keyref + "," + filepath);
					} else {
						topicrefsMap.add(keyref + "," + filepath);
					}
					// The contains check keeps fmDependents free of duplicates when several links
					// point at the same file.
					if (relPath != null && !topicrefs.contains(relPath)) {
						topicrefs.add(relPath);
					}
				}
			}

			Node node = t.session.getNode(filePath).getNode("jcr:content");
			node.setProperty("fmditaTopicrefs", topicrefsMap.toArray(new String[0]));
			node.setProperty("fmditaMaprefs", mapRefs.toArray(new String[0]));
			node.setProperty("fmditaKeydefrefs", keyDefs.toArray(new String[0]));

			// Removing the property before writing the array lets the multi-valued write succeed
			// even if the stored value was single-valued.
			node.setProperty("fmDependents", (Value) null);
			node.setProperty("fmDependents", topicrefs.toArray(new String[0]));

			updateKeySpace(node, t);
			updateConrefs(node, links);
			utils.updateIDs(node, t);

			// Splices a CORUpdateTitle between this handler and its former successor, so the order
			// becomes this, title update, then the old next.
			@SuppressWarnings("unchecked")
			COR<CORPostProcessPOJO> old_next = this.next;
			COR<CORPostProcessPOJO> new_next = null;
			new_next = new CORUpdateTitle();
			new_next.setNextCOR(old_next);
			this.setNextCOR(new_next);

			super.execute(t);
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in map metadata", e);
		}
	}

	/**
	 * Builds a key-to-href map from elements that define keys and carry no keyref, and stores it
	 * as JSON in fmditaKeySpace. Failures are only logged, so the rest of the map metadata is
	 * still written.
	 */
	private void updateKeySpace(Node node, CORPostProcessPOJO postProcessPOJO) {

		try {
			Map<String, String> keySpace = new HashMap<String, String>();
			NodeList directKeydefs = (NodeList) UuidUtils.query(postProcessPOJO.xPathQuery, "//*[contains(@class, 'map/topicref') and @keys and not(@keyref)]", XPathConstants.NODESET, postProcessPOJO.doc);

			for (int i = 0; i < directKeydefs.getLength(); i++) {
				org.w3c.dom.Node domnode = directKeydefs.item(i);
				// Check if the node is an element
				if (domnode instanceof Element) {
					Element element = (Element) domnode;
					String keys = element.getAttribute("keys");
					String href = getDecodedHref(element, postProcessPOJO);
					if (!StringUtils.isBlank(href)) {
						// Keys are space-separated, so keys="k1 k2" with href="a.dita" yields
						// {"k1":"a.dita","k2":"a.dita"}.
						String[] keysArray = keys.split(" ");
						for (String key : keysArray) {
							// The first definition of a key in document order wins, and later
							// duplicates are ignored.
							if (!keySpace.containsKey(key)) {
								keySpace.put(key, href);
							}
						}
					}
				}
			}

			node.setProperty("fmditaKeySpace", (Value) null);
			node.setProperty("fmditaKeySpace", gson.toJson(keySpace));
		} catch (Exception e) {
			logger.error("Exception while updating keyspace", e);
		}

	}

	/**
	 * Writes each conref or conkeyref link as "conkeyref,conref" into fmditaConrefs. Unlike
	 * topicrefs, the full conref string is kept and nothing is added to fmDependents.
	 */
	private void updateConrefs(Node node, List<DitaLink> links) {

		ArrayList<String> conRefs = new ArrayList<String>();
		String conkeyRef, filepath;

		try {
			for (DitaLink link : links) {
				Reference conRef = link.conref;
				conkeyRef = link.conkeyref;

				if (conkeyRef == null) {
					conkeyRef = StringUtils.EMPTY;
				}
				if (!StringUtils.isBlank(conkeyRef) || conRef != null) {
					filepath = StringUtils.EMPTY;
					if (conRef != null) {
						filepath = conRef.getString();
					}

					conRefs.add(conkeyRef + "," + filepath);
				}
			}

			node.setProperty("fmditaConrefs", (Value) null);
			node.setProperty("fmditaConrefs", conRefs.toArray(new String[0]));
		} catch (RepositoryException e) {
			logger.warn("RepositoryException while calculating conrefs of map", e);
		}

	}

	/**
	 * URL-decodes the href using the document's input encoding, falling back to UTF-8. It returns
	 * null when the encoding is unsupported, which the isBlank check in the caller then skips.
	 */
	private String getDecodedHref(Element element, CORPostProcessPOJO postProcessPOJO) {
		String href = null;
		try {
			String encoding = postProcessPOJO.doc.getInputEncoding() == null ? "UTF-8" : postProcessPOJO.doc.getInputEncoding();
			href = URLDecoder.decode(element.getAttribute("href"), encoding);
		} catch (UnsupportedEncodingException ex) {
			logger.error("Ignoring key space href", ex);
		}
		return href;
	}

}
