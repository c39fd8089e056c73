/*
 * Static helpers read the link store through ReferenceStoreJcrImpl and turn its references into
 * the path-form Reference objects the reports use. When nothing is stored and the switch allows
 * it, they fall back to parsing the document. Static switches, written by the configuration
 * setters, are shared by every caller in the process. The parent-map helpers keep one multi-valued
 * property per identifier in a BTree under a fixed root. That property starts empty, and the root
 * and property are created on first use.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The links between documents as post-processing recorded them (the reference store), in the
 * path form the link reports use, and the settings of post-processing.
 */
public final class ReferenceManagement {
	private static final Logger log = LoggerFactory.getLogger(ReferenceManagement.class);
	static final String PARENT_MAPS = "/var/dxml/parent-maps";
	static final String DIRECT_PARENT_MAPS = "/var/dxml/direct-parent-maps";

	/** Incoming or outgoing links. */
	public enum RefType {
		INREF, OUTREF
	}

	public static EventAdmin eventAdmin;
	/**
	 * Public and mutable. setPostprocessTimestamp treats null as true.
	 */
	public static boolean PP_TIMESTAMP = true;
	/**
	 * validateEvents and parseIfNoReference default to off; damUpdateAsset and versionCreation
	 * default to on. For null, each setter keeps its default: null turns the first two off and the
	 * last two on.
	 */
	private static boolean validateEvents = false;
	private static boolean parseIfNoReference = false;
	private static boolean damUpdateAsset = true;
	private static boolean versionCreation = true;

	private ReferenceManagement() {
	}

	public static void setEventAdmin(EventAdmin admin) {
		eventAdmin = admin;
	}

	public static void setValidateEvents(Boolean value) {
		validateEvents = Boolean.TRUE.equals(value);
	}

	public static void setParseIfNoReference(Boolean value) {
		parseIfNoReference = Boolean.TRUE.equals(value);
	}

	public static void setDAMUpdateAsset(Boolean value) {
		damUpdateAsset = value == null || value;
	}

	public static void setVersionCreation(Boolean value) {
		versionCreation = value == null || value;
	}

	public static void setPostprocessTimestamp(Boolean value) {
		PP_TIMESTAMP = value == null || value;
	}

	public static boolean getVersionCreation() {
		return versionCreation;
	}

	/** The stored links of the document at path; empty when nothing is stored. */
	public static References getRefs(String path, Session session) {
		// The arrays start empty, so callers always get non-null arrays, even when the store
		// lookup fails.
		References refs = new References();
		try {
			DitaLinks links = new ReferenceStoreJcrImpl(session).getReferences(ReferenceFactory.getInstance().getReference(null, path));
			// Outgoing links use this document as both source and base, so their values are
			// converted against it.
			refs.outrefs = toReferences(links.forwardRefs, path, path, session).toArray(new Reference[0]);
			List<Reference> in = new ArrayList<>();
			for (DitaLink link : links.backwardRefs) {
				// Incoming links take the linking document's path as their source. A link whose
				// source cannot be turned into a path is dropped.
				String source = sourcePath(link, session);
				if (source != null) {
					// A null base keeps the incoming link's values as stored, with no conversion.
					in.addAll(toReferences(Arrays.asList(link), source, null, session));
				}
			}
			refs.inrefs = in.toArray(new Reference[0]);
		} catch (Exception e) {
			log.debug("No references stored for {}", path);
		}
		return refs;
	}

	public static List<Reference> getInrefs(String path, Session session) {
		// A fresh ArrayList, so callers may add or remove entries without touching the References
		// arrays.
		return new ArrayList<>(Arrays.asList(getRefs(path, session).inrefs));
	}

	public static List<Reference> getOutRefs(String path, Session session, ProfileCache cache) {
		// Uses the configured parseIfNoReference switch as the parse flag.
		return getOutRefs(getRefs(path, session), path, session, cache, parseIfNoReference);
	}

	/** The stored outgoing links; when there are none and parse is set, those read from the document. */
	public static List<Reference> getOutRefs(References refs, String path, Session session, ProfileCache cache, boolean parse) {
		// A null refs counts as no stored links.
		List<Reference> out = new ArrayList<>(Arrays.asList(refs == null ? new Reference[0] : refs.outrefs));
		// Parsing runs only when no outgoing link is stored; stored links, when present, are
		// returned unchanged.
		if (out.isEmpty() && parse) {
			try (InputStream in = new JcrInputStreamReader(session.getNode(path)).read()) {
				Document doc = DitaDocumentConverterFactory.getInstance(cache, PathConverter.getinstance(session), session).stream2doc(path, in);
				DOMReferenceCollector collector = new DOMReferenceCollector();
				// Picks elements with any of href, conref, keyref or conkeyref, plus object
				// elements (matched by class) that carry data.
				new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]").traverse(doc, path, collector);
				// Parsed links keep their values as written, because base is null.
				out = toReferences(collector.getRefs(), path, null, session);
			} catch (Exception e) {
				// A parse failure is logged and leaves the empty list.
				log.warn("Unable to read links of {}", path, e);
			}
		}
		return out;
	}

	/** The documents that link to the document of ref, as UUID references (path references outside UUID mode). */
	public static List<com.adobe.fmdita.uuid.Reference> getBackwardReferences(com.adobe.fmdita.uuid.Reference ref, Session session)
			throws ApplicationException, RepositoryException {
		List<com.adobe.fmdita.uuid.Reference> result = new ArrayList<>();
		DitaLinks links;
		try {
			// No store entry for ref means no linking documents, so an empty list is returned
			// instead of an error.
			links = new ReferenceStoreJcrImpl(session).getReferences(ref);
		} catch (ApplicationException e) {
			return result;
		}
		for (DitaLink link : links.backwardRefs) {
			// The first non-null of href, conref, conrefend and data, in that order, names the
			// linking document.
			com.adobe.fmdita.uuid.Reference source = link.href != null ? link.href : link.conref != null ? link.conref
					: link.conrefend != null ? link.conrefend : link.data;
			// Duplicates are dropped by their string form, so two links from one document give one
			// entry.
			if (source != null && result.stream().noneMatch(r -> r.getString().equals(source.getString()))) {
				result.add(source);
			}
		}
		return result;
	}

	/** "a.dita#t/p" gives target "a.dita" and element "t/p". */
	public static Map<String, Object> processConref(String conref) {
		Map<String, Object> result = new HashMap<>();
		result.put("target", PathUtils.getURLWithoutBookmark(conref));
		result.put("element", PathUtils.getBookmark(conref, false));
		return result;
	}

	/** The parent maps kept for a deleted asset, by its identifier; an empty list when new. */
	public static Property getOrCreateParentMapsPropertyFromBTree(String identifier, Session session) throws RepositoryException {
		return getOrCreate(PARENT_MAPS, identifier, session);
	}

	public static Property getOrCreateDirectParentMapsPropertyFromBTree(String identifier, Session session) throws RepositoryException {
		return getOrCreate(DIRECT_PARENT_MAPS, identifier, session);
	}

	private static Property getOrCreate(String treePath, String identifier, Session session) throws RepositoryException {
		// The tree root is created on first use; getOrCreateByPath also builds any missing
		// parents.
		if (!session.nodeExists(treePath)) {
			JcrUtils.getOrCreateByPath(treePath, JcrConstants.NT_UNSTRUCTURED, session);
		}
		BTree btree = BTree.getInstance(treePath, session);
		Property p = btree.getProperty(identifier);
		if (p == null) {
			// A missing key gets an empty multi-valued property on the tree node that holds the
			// key, named by the key as fixKey rewrites it. The property is then read back, so the
			// caller gets the stored one. Nothing is saved here.
			btree.getBTreeNodeForKey(identifier).setProperty(BTree.fixKey(identifier), new Value[0]);
			p = btree.getProperty(identifier);
		}
		return p;
	}

	static boolean isValidateEvents() {
		return validateEvents;
	}

	static boolean isDAMUpdateAsset() {
		return damUpdateAsset;
	}

	private static String sourcePath(DitaLink link, Session session) {
		// The same choice of reference as getBackwardReferences makes.
		com.adobe.fmdita.uuid.Reference ref = link.href != null ? link.href : link.conref != null ? link.conref
				: link.conrefend != null ? link.conrefend : link.data;
		if (ref == null) {
			return null;
		}
		// Converts the reference to path form. A null result means it has no path, and getRefs
		// then drops the link.
		com.adobe.fmdita.uuid.Reference path = ref.accept(PathConverter.getinstance(session));
		return path == null ? null : path.getResourcePath();
	}

	/** Links in path form: references converted relative to the document at base, with source as the linking document. */
	private static List<Reference> toReferences(List<DitaLink> links, String source, String base, Session session) {
		List<Reference> result = new ArrayList<>();
		PathConverter pc = PathConverter.getinstance(session);
		for (DitaLink link : links) {
			Reference r = new Reference();
			r.source = source;
			r.href = text(link.href, base, pc);
			// target is the href's stored resource path without conversion, so in UUID mode it
			// stays in the store's form.
			r.target = link.href == null ? null : link.href.getResourcePath();
			r.conref = text(link.conref, base, pc);
			r.data = text(link.data, base, pc);
			// keyref and conkeyref are copied as plain strings; keys are not paths, so they are
			// not converted.
			r.keyref = link.keyref;
			r.conkeyref = link.conkeyref;
			r.scope = link.getScope();
			r._class = link._class;
			r.setId(link.getId());
			r.setLinktext(link.getLinktext());
			result.add(r);
		}
		return result;
	}

	private static String text(com.adobe.fmdita.uuid.Reference ref, String base, PathConverter pc) {
		if (ref == null) {
			return null;
		}
		// A null base returns the stored string unchanged.
		if (base == null) {
			return ref.getString();
		}
		// The stored string is read relative to base and converted to path form. If the conversion
		// gives null, the stored string is kept.
		com.adobe.fmdita.uuid.Reference converted = ReferenceFactory.getInstance().getReference(base, ref.getString()).accept(pc);
		return converted == null ? ref.getString() : converted.toString();
	}
}
