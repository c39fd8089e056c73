/*
 * Keeps the parent-map properties of assets in step with the maps that reach them, through two
 * entry points that save the session only when they go past their early returns.
 * updateParentMapsFromBtreeBuffer merges parent maps buffered under an asset's UUID back onto its
 * jcr:content node and drops the buffered entries. processParentMaps compares the children a map
 * had when last indexed (ParentMapsIndexedReferenceCache) with its forward links in
 * ReferenceStoreJcrImpl. It removes the map and its ancestors from files it no longer reaches,
 * adds them along the map's traversals, and then records the current children for the next run.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.dita.replace.AllParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.DirectParentMapsIndexReader;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.traversers.GenericBfsTraverser;
import com.adobe.fmdita.traversers.GenericDirectBfsTraverser;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.visitors.AllParentMapsIndexVisitor;
import com.adobe.fmdita.visitors.DirectParentMapsIndexVisitor;
import com.adobe.fmdita.visitors.ParentMapsIndexVisitor.Operation;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the parent-maps indexes (guidesParentMaps, guidesDirectParentMaps) of the files of a map
 * in step with the map after it was post-processed.
 */
public class ParentMapsPostProcessService {
	private static final Logger log = LoggerFactory.getLogger(ParentMapsPostProcessService.class);
	/**
	 * Eagerly built singleton, so the two index readers are shared by every caller.
	 */
	private static final ParentMapsPostProcessService INSTANCE = new ParentMapsPostProcessService();
	private final AllParentMapsIndexReader allReader = new AllParentMapsIndexReader();
	private final DirectParentMapsIndexReader directReader = new DirectParentMapsIndexReader();

	public static ParentMapsPostProcessService getInstance() {
		return INSTANCE;
	}

	/**
	 * An asset that was deleted and comes back under the same UUID gets the parent maps that were
	 * kept for it meanwhile (/var/dxml/parent-maps, /var/dxml/direct-parent-maps).
	 */
	public void updateParentMapsFromBtreeBuffer(String path, Session session) throws RepositoryException {
		String uuid = UuidUtils.getUUID(path, session);
		// Without a UUID or a content node there is nothing to merge onto, and the buffered
		// entries are left in place.
		if (uuid == null || !session.nodeExists(path + "/jcr:content")) {
			return;
		}
		Node content = session.getNode(path + "/jcr:content");
		boolean changed = move("/var/dxml/parent-maps", uuid, content, "guidesParentMaps", session);
		// The |= operator, unlike ||, does not short-circuit, so the direct tree is merged even
		// when the first tree already changed something, and one save covers both.
		changed |= move("/var/dxml/direct-parent-maps", uuid, content, "guidesDirectParentMaps", session);
		if (changed) {
			session.save();
		}
	}

	/**
	 * Returns true only when a buffered entry existed and was merged; a missing tree or entry
	 * leaves the content node untouched.
	 */
	private static boolean move(String tree, String uuid, Node content, String property, Session session) throws RepositoryException {
		if (!session.nodeExists(tree)) {
			return false;
		}
		Property buffered = BTree.getInstance(tree, session).getProperty(uuid);
		if (buffered == null) {
			return false;
		}
		// The insertion-ordered set keeps the existing values first and then the buffered ones,
		// dropping duplicates: existing [A,B] plus buffered [B,C] gives [A,B,C].
		Set<String> values = new LinkedHashSet<>();
		if (content.hasProperty(property)) {
			for (Value v : content.getProperty(property).getValues()) {
				values.add(v.getString());
			}
		}
		for (Value v : buffered.getValues()) {
			values.add(v.getString());
		}
		content.setProperty(property, values.toArray(new String[0]));
		// The buffered entry is removed so a later call does not merge it again; nothing is saved
		// here, the caller saves.
		buffered.remove();
		return true;
	}

	/**
	 * For a map: the map (and the maps it belongs to) become parents of every file it reaches,
	 * and the map a direct parent of the files it refers to itself; files it no longer refers to
	 * lose the map.
	 */
	public void processParentMaps(String path, Session session) throws RepositoryException {
		// Only .ditamap files have children to index; every other file returns at once.
		if (!"ditamap".equals(FilenameUtils.getExtension(path))) {
			return;
		}
		String uuid = UuidUtils.getUUIDWithExtension(path, session);
		Reference map = ReferenceFactory.getInstance().getReference(null, uuid);
		// Goes on only when the factory gave a resource path that differs from the map's own
		// repository path.
		if (map.getResourcePath() == null || map.getResourcePath().equals(path)) {
			return;
		}
		ParentMapsIndexedReferenceCache indexed = new ParentMapsIndexedReferenceCache();
		DitaLinks links;
		// Any exception from the store, including the one thrown when nothing is stored, skips the
		// map and leaves its indexes unchanged.
		try {
			links = new ReferenceStoreJcrImpl(session).getReferences(map);
		} catch (Exception e) {
			log.debug("No links stored for {}", path);
			return;
		}
		Set<String> before = indexed.getReferences(map, session);
		Set<String> now = ParentMapsIndexedReferenceCache.children(links.forwardRefs);
		// After this, before holds only the children that went: before {a,b,c} and now {b,d} leave
		// {a}, while d is reached by the ADD traversals below.
		before.removeAll(now);

		// The map's own ancestors plus the map itself are the parents that each reached file gains
		// or loses.
		Set<String> parents = new HashSet<>(allReader.getParentReferences(map, session));
		parents.add(map.getResourcePath());
		Set<String> self = new HashSet<>(Collections.singletonList(map.getResourcePath()));
		for (String gone : before) {
			Reference ref = ReferenceFactory.getInstance().getReference(null, gone);
			// A child that went loses the map as a direct parent, and it and every file reached
			// from it lose all the parents.
			new DirectParentMapsIndexVisitor(self, Operation.REMOVE, directReader).visit(ref, session);
			new AllParentMapsIndexVisitor(parents, Operation.REMOVE, allReader).visit(ref, session);
			new GenericBfsTraverser(Collections.singletonList(ref), session)
					.traverse(new AllParentMapsIndexVisitor(parents, Operation.REMOVE, allReader));
		}
		// The ADD walks run after the removals, so a file also reached through a remaining child
		// gets back any parents a removal walk took from it.
		new GenericBfsTraverser(Collections.singletonList(map), session)
				.traverse(new AllParentMapsIndexVisitor(parents, Operation.ADD, allReader));
		new GenericDirectBfsTraverser(Collections.singletonList(map), session)
				.traverse(new DirectParentMapsIndexVisitor(self, Operation.ADD, directReader));
		// The children are recorded only after indexing, so the next run compares against what was
		// actually indexed.
		indexed.setReferences(map, links.forwardRefs, session);
		session.save();
	}
}
