package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * The children of each map as they were when its parent-maps index was last written, by the
 * UUID of the map (/var/dxml/btree/parent-maps-indexed), so that the next run knows which
 * children came and went.
 */
public class ParentMapsIndexedReferenceCache {
	/**
	 * Created by init. Values are JSON arrays of child resource paths.
	 */
	static final String PATH = "/var/dxml/btree/parent-maps-indexed";
	private final Gson gson = new Gson();

	/** Creates the tree and the buffers of the parent maps of deleted assets; /var/dxml must exist. */
	public static void init(Session session) throws RepositoryException {
		// The /var/dxml node must already exist; getNode throws PathNotFoundException otherwise.
		Node dxml = session.getNode("/var/dxml");
		Node btree = JcrUtils.getOrAddNode(dxml, "btree", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(btree, "parent-maps-indexed", JcrConstants.NT_UNSTRUCTURED);
		// These two are the buffers that ParentMapsPostProcessService.move reads for restored
		// assets.
		JcrUtils.getOrAddNode(dxml, "parent-maps", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(dxml, "direct-parent-maps", JcrConstants.NT_UNSTRUCTURED);
	}

	/** Records the children (UUIDs of the link targets) of the map. */
	public void setReferences(Reference map, List<DitaLink> forwardRefs, Session session) throws RepositoryException {
		// Keyed by the map's resource path. Children are stored in first-seen order, each only
		// once.
		BTree.getInstance(PATH, session).addProperty(map.getResourcePath(),
				session.getValueFactory().createValue(gson.toJson(new ArrayList<>(children(forwardRefs)))));
	}

	/** The children recorded for the map; empty when none. */
	public Set<String> getReferences(Reference map, Session session) throws RepositoryException {
		Property p = BTree.getInstance(PATH, session).getProperty(map.getResourcePath());
		if (p == null) {
			return new LinkedHashSet<>();
		}
		List<String> list = gson.fromJson(p.getString(), new TypeToken<List<String>>() { }.getType());
		// Returns a fresh mutable set, because processParentMaps removes entries from it.
		return new LinkedHashSet<>(list);
	}

	/**
	 * Only href, conref and data count as children; conrefend does not, unlike in
	 * ReferenceCacheUtils. Targets without a resource path (web, mail or same-file links) are
	 * skipped. A null list gives an empty set.
	 */
	static Set<String> children(List<DitaLink> forwardRefs) {
		Set<String> result = new LinkedHashSet<>();
		if (forwardRefs != null) {
			for (DitaLink link : forwardRefs) {
				for (Reference target : new Reference[] { link.href, link.conref, link.data }) {
					if (target != null && target.getResourcePath() != null) {
						result.add(target.getResourcePath());
					}
				}
			}
		}
		return result;
	}
}
