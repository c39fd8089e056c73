package com.adobe.fmdita.uuid;

import com.adobe.guides.core.exception.GuidesException;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.DefaultUuidRetriever;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.value.StringValue;
import org.w3c.dom.Document;

/**
 * The UUID of an asset is kept in jcr:content/fmUuid. The post-processing stamp
 * jcr:content/fmPostProcessedAt reads "lastModified|identifier|created|createBit|modifyBit"
 * (see CORSave); it belongs to the node only while identifier and created match the node.
 */
public final class UuidUtils {

	public static final String FMUUID = "fmUuid";
	public static final String POSTPROCESSEDAT = "fmPostProcessedAt";
	/** The create bit of a finished post-processing (CORSave.CREATE_COMPLETE). */
	static final String CREATE_COMPLETE = "14";

	/** Properties of the post-processing that a copy must not take over from its source. */
	public static final String[] EXCLUDED_GUIDES_PROPERTIES = { FMUUID, POSTPROCESSEDAT, "fmErrors" };

	private UuidUtils() {
	}

	/** "GUID-1" and "a/b.dita" give "GUID-1.dita"; no extension, no change. */
	public static String appendExt(String uuid, String path) {
		String ext = FilenameUtils.getExtension(PathUtils.getURLWithoutBookmark(path));
		// "GUID-1.dita" with "a/b.dita" stays unchanged; a null UUID stays null.
		if (uuid == null || StringUtils.isEmpty(ext) || uuid.endsWith("." + ext)) {
			return uuid;
		}
		return uuid + "." + ext;
	}

	/** "a" and "t" give "a#t"; a null hash leaves the string as it is. */
	public static String appendHash(String str, String hash) {
		if (hash == null) {
			return str;
		}
		// A null str with hash "t" gives "#t".
		return (str == null ? "" : str) + "#" + hash;
	}

	public static String getUUIDFromNode(Node node) throws RepositoryException {
		if (node == null || !node.hasNode("jcr:content")) {
			return null;
		}
		Node content = node.getNode("jcr:content");
		if (!content.hasProperty(FMUUID)) {
			return null;
		}
		String uuid = content.getProperty(FMUUID).getString();
		// A stored "GUID-1.dita" comes back as "GUID-1"; a blank value counts as none.
		return StringUtils.isBlank(uuid) ? null : FilenameUtils.getBaseName(uuid);
	}

	/** The UUID of the asset at path, or null. */
	public static String getUUID(String path, Session session) {
		try {
			if (path == null || !session.nodeExists(path)) {
				return null;
			}
			return getUUIDFromNode(session.getNode(path));
		} catch (RepositoryException e) {
			// Repository failures become unchecked; a null or missing path gives null instead.
			throw new GuidesException(e.getMessage(), e);
		}
	}

	public static String getUUIDWithExtension(String path, Session session) {
		String uuid = getUUID(path, session);
		// Without a UUID the path itself comes back, such as "/c/a.dita".
		return uuid == null ? path : appendExt(uuid, path);
	}

	/** The UUID of the path; a path that has none gets a new one, recorded in the dual map. */
	public static String getUUIDAndStore(String path, Session session) {
		try {
			DualMapDataStore store = DefaultDualMapDataStore.getInstance(session);
			Reference ref = DefaultUuidRetriever.getInstance(store).retrieveUuid(path, session);
			if (ref == null) {
				ref = UuidReference.getInstance(path);
				// Stored with the path as forward key; setValue keeps the backward entry too.
				store.setValue(path, ref.getResourcePath(), true);
			}
			return ref.getResourcePath();
		} catch (Exception e) {
			// Any failure, in lookup or in storing, yields null rather than an exception.
			return null;
		}
	}

	/** The path of the in-sync asset holding the UUID ("GUID-1.dita#t" is read as "GUID-1"), or null. */
	public static String getPathFromUUID(String uuid, Session session) {
		try {
			return findPathFromUUID(uuid, session);
		} catch (RepositoryException e) {
			throw new GuidesException(e.getMessage(), e);
		}
	}

	private static String findPathFromUUID(String uuid, Session session) throws RepositoryException {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		String id = FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(uuid));
		Node found = null;
		for (Node node : lookupByUUID(id, session.getWorkspace().getQueryManager())) {
			// The first match is kept unless a later one is in sync, and then the last in-sync
			// node wins. A copy that carries the fmUuid of its source loses to the source.
			if (found == null || checkIfPostProcessInSync(node)) {
				found = node;
			}
		}
		return found == null ? null : found.getPath();
	}

	/** The assets whose jcr:content holds the UUID (frozen copies in the version store are not assets). */
	public static List<Node> lookupByUUID(String uuid, QueryManager manager) throws RepositoryException {
		List<Node> nodes = new ArrayList<>();
		String id = FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(uuid));
		// The UUID is bound as a value, not put into the query text. /jcr:system is left out so
		// frozen version copies are not returned.
		Query query = manager.createQuery("SELECT * FROM [nt:base] AS c WHERE c.[" + FMUUID + "] = $uuid"
				+ " AND NOT ISDESCENDANTNODE(c, '/jcr:system')", Query.JCR_SQL2);
		query.bindValue("uuid", new StringValue(id));
		NodeIterator it = query.execute().getNodes();
		while (it.hasNext()) {
			Node content = it.nextNode();
			// Only a match on jcr:content counts; the asset is its parent.
			if ("jcr:content".equals(content.getName())) {
				nodes.add(content.getParent());
			}
		}
		return nodes;
	}

	private static String[] stamp(Node node) throws RepositoryException {
		if (!node.hasNode("jcr:content") || !node.getNode("jcr:content").hasProperty(POSTPROCESSEDAT)) {
			return null;
		}
		String[] parts = node.getNode("jcr:content").getProperty(POSTPROCESSEDAT).getString().split("\\|");
		// A stamp with fewer than three fields cannot be checked, so it counts as absent.
		if (parts.length < 3) {
			return null;
		}
		// A node without jcr:created matches only an empty created field.
		String created = node.hasProperty("jcr:created") ? node.getProperty("jcr:created").getString() : "";
		// A copy keeps the stamp but gets its own identifier and created time, so it fails here.
		if (!parts[1].equals(node.getIdentifier()) || !parts[2].equals(created)) {
			return null;
		}
		return parts;
	}

	/** True when the post-processing stamp was written for this very node (not for a copy's source). */
	public static boolean checkIfPostProcessInSync(Node node) throws RepositoryException {
		return stamp(node) != null;
	}

	/** In sync, and the post-processing after creation ran to its end. */
	public static boolean checkIfPostProcessAfterCreateInSync(Node node) throws RepositoryException {
		String[] parts = stamp(node);
		// A five-field stamp "m|id|c|14|0" is complete: its fourth field is the create bit.
		return parts != null && parts.length == 5 && CREATE_COMPLETE.equals(parts[3]);
	}

	public static Object query(XPath xPath, String expression, QName returnType, Document doc) throws XPathExpressionException {
		// Clears whatever state an earlier evaluation left in the shared XPath.
		xPath.reset();
		return xPath.evaluate(expression, doc, returnType);
	}

	/** "topic1/p1" gives "topic1". */
	public static String getTopicIdFromBookMark(String bookmark) {
		if (bookmark == null) {
			return null;
		}
		int slash = bookmark.indexOf('/');
		// With no slash, the whole bookmark is the topic id.
		return slash < 0 ? bookmark : bookmark.substring(0, slash);
	}

	/** "GUID-1.dita#old/p1" with old, new gives "GUID-1.dita#new/p1"; other bookmarks stay. */
	public static UuidReference replaceTopicIdInURL(UuidReference ref, String oldId, String newId) {
		String hash = ref.extractHash();
		// Only an exact topic id is replaced: for "old", the bookmark "old2/p1" stays.
		if (hash == null || oldId == null || newId == null || !oldId.equals(getTopicIdFromBookMark(hash))) {
			return ref;
		}
		// rest keeps "/p1", or "" when the bookmark was the topic id alone.
		String rest = hash.substring(oldId.length());
		return new UuidReference(ref.getSource(), appendHash(ref.extractNonHash(), newId + rest));
	}

	/** A language folder name as part of a UUID: "fr_FR" gives "fr-fr". */
	public static String sanitizeLanguageCodeForUUIDProperty(String lang) {
		// "zh_Hans" gives "zh-hans"; null gives "".
		return lang == null ? "" : lang.toLowerCase().replaceAll("[^a-z0-9]", "-");
	}

	/** Copies the metadata of one asset to another, leaving out the post-processing properties. */
	public static void copyAssetProperties(String src, String dest, Session session) throws RepositoryException {
		String meta = "jcr:content/metadata";
		// Nothing is copied when either asset or the source metadata is missing.
		if (!session.nodeExists(src) || !session.nodeExists(dest) || !session.getNode(src).hasNode(meta)) {
			return;
		}
		Node from = session.getNode(src).getNode(meta);
		// dest must have jcr:content; without it this throws.
		Node destContent = session.getNode(dest).getNode("jcr:content");
		Node to = destContent.hasNode("metadata") ? destContent.getNode("metadata") : destContent.addNode("metadata", "nt:unstructured");
		List<String> excluded = Arrays.asList(EXCLUDED_GUIDES_PROPERTIES);
		PropertyIterator it = from.getProperties();
		while (it.hasNext()) {
			Property p = it.nextProperty();
			// Protected properties cannot be set directly, jcr: names are left to the repository,
			// and the post-processing values stay the destination's own.
			if (p.getDefinition().isProtected() || p.getName().startsWith("jcr:") || excluded.contains(p.getName())) {
				continue;
			}
			// Each property is set single- or multi-valued, as it is in the source.
			if (p.isMultiple()) {
				to.setProperty(p.getName(), p.getValues());
			} else {
				to.setProperty(p.getName(), p.getValue());
			}
		}
	}
}
