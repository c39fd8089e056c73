/*
 * Records a DITA topic's outgoing links as repository metadata on its jcr:content node, then
 * inserts a CORUpdateTitle step and continues the chain. execute first empties fmDependents. It
 * then filters the forward links into images, objects, xrefs/links and conrefs, and calls
 * updateLocalDependents once per group. Each call writes its own "keyref,path" list and appends
 * new paths to fmDependents, so the four calls together build the dependents. The payload's
 * session, path and forward links must already be set.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.postprocess.PostProcessCommonUtils;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.CORUpdateTitle;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class CORTopicMetadata extends CORDefaultPostProcess {

	private final PostProcessCommonUtils utils = new PostProcessCommonUtils();

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			java.util.List<DitaLink> links = t.forwardRefs;

			Node jcrContentNode = t.session.getNode(t.path).getNode("jcr:content");
			// fmDependents is emptied here because each updateLocalDependents call reads the
			// current value and appends to it. Without this reset, paths from earlier runs would
			// persist.
			jcrContentNode.setProperty("fmDependents", (Value) null);
			jcrContentNode.setProperty("fmDependents", new ArrayList<String>().toArray(new String[0]));

			java.util.List<DitaLink> images = filter(links, e -> e._class.contains("topic/image"));
			java.util.List<DitaLink> objects = filter(links, e -> e._class.contains("topic/object"));
			java.util.List<DitaLink> xrefs = filter(links, e -> e._class.contains("topic/xref") || e._class.contains("topic/link"));
			// Conref selection ignores the class attribute, so an image with a conref is counted
			// both as an image and as a conref.
			java.util.List<DitaLink> crefs = filter(links, e -> (e.conref != null && !StringUtils.isBlank(e.conref.getString())) || StringUtils.isNotBlank(e.conkeyref));

			// Attribute names choose which DitaLink fields supply the key and the path: objects
			// use data, conrefs use conkeyref and conref.
			updateLocalDependents(t.path, jcrContentNode, images, t.session, "fmditaImages", "keyref", "href");
			updateLocalDependents(t.path, jcrContentNode, objects, t.session, "fmditaObjects", "keyref", "data");
			updateLocalDependents(t.path, jcrContentNode, xrefs, t.session, "fmditaXrefs", "keyref", "href");
			updateLocalDependents(t.path, jcrContentNode, crefs, t.session, "fmditaConrefs", "conkeyref", "conref");

			utils.updateIDs(jcrContentNode, t);

			// Splices a CORUpdateTitle between this handler and its former successor, so the title
			// update runs next.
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
			throw new ApplicationException("Failed to execute cor chain in topic metadata", e);
		}
	}

	private static java.util.List<DitaLink> filter(java.util.List<DitaLink> links, Predicate<DitaLink> p) {
		return links.stream().filter(p).collect(Collectors.toList());
	}

	/**
	 * Writes one "keyref,path" entry per usable link into localDepsProperty and appends each new
	 * path to fmDependents. For example, an image with no keyref and an href that resolves to a
	 * resource gives ",<href string>" in fmditaImages and adds that string to fmDependents once.
	 */
	protected static void updateLocalDependents(
		String docPath,
		Node docNode,
		java.util.List<DitaLink> arr,
		Session session,
		String localDepsProperty,
		String keyRefAttr,
		String hrefAttr
	) throws com.adobe.guides.core.exception.ApplicationException {
		try {
			java.util.List<String> localDepsList = new ArrayList<String>();
			ArrayList<String> fullDepsList = new ArrayList<String>();
			
			@SuppressWarnings("static-access")
			String[] existingDeps = XUtils.getStringsProperty(docNode, "fmDependents");
			
			fullDepsList.addAll(Arrays.asList(existingDeps));

			for (DitaLink link : arr) {
				String keyref = (String) getAttr(link, keyRefAttr);
				Reference href = (Reference) getAttr(link, hrefAttr);

				if (keyref == null) {
					keyref = StringUtils.EMPTY;
				}
				// A link with a blank key whose href has no resource path contributes nothing at
				// all.
				if (StringUtils.isBlank(keyref) && (href == null || StringUtils.isBlank(href.getResourcePath()))) {
					continue;
				}
				String filepath = StringUtils.EMPTY;
				String relPath = StringUtils.EMPTY;
				if (href != null && !StringUtils.isBlank(href.getResourcePath())) {
					filepath = href.getString();
					// Conrefs are listed in fmditaConrefs but never added to fmDependents.
					if (!localDepsProperty.equals("fmditaConrefs")) {
						relPath = href.getString();
					} else {
						relPath = null;
					}
				}
				localDepsList.add(keyref + "," + filepath);
				// The contains check stops paths from repeating across the groups processed in
				// successive calls.
				if (relPath != null && !fullDepsList.contains(relPath)) {
					fullDepsList.add(relPath);
				}
			}
			docNode.setProperty(localDepsProperty, (Value) null);
			docNode.setProperty(localDepsProperty, localDepsList.toArray(new String[0]));
			docNode.setProperty("fmDependents", (Value) null);
			docNode.setProperty("fmDependents", fullDepsList.toArray(new String[0]));
		} catch (Exception e) {
			throw new com.adobe.guides.core.exception.ApplicationException("Failed to update local dependants", e);
		}
	}

	/**
	 * Maps an attribute name to the matching DitaLink field. An unknown name yields null, which
	 * the caller treats as an absent key or href.
	 */
	private static Object getAttr(DitaLink link, String attr) {
		switch (attr) {
		case "href":
			return link.href;
		case "keyref":
			return link.keyref;
		case "conref":
			return link.conref;
		case "conkeyref":
			return link.conkeyref;
		case "data":
			return link.data;
		default:
			break;
		}
		return null;
	}
}
