/*
 * Builds a reference store on the session and walks stored forward links level by level from the
 * start references, deduplicating by resource path. deep() decides whether each visited reference
 * adds its own children, and GenericDirectBfsTraverser turns that off. children() flattens each
 * stored link into its href, conref and data targets.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.ReferenceStoreJcrImpl;
import com.adobe.fmdita.visitors.GenericVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

/**
 * Breadth-first over the stored forward links of the start references; every reference reached
 * (not the start references themselves) is visited once.
 */
public class GenericBfsTraverser implements GenericTraverser<Reference> {
	protected final List<Reference> start;
	protected final Session session;

	public GenericBfsTraverser(List<Reference> start, Session session) {
		this.start = start;
		this.session = session;
	}

	/** Whether the children of visited references are followed too. */
	protected boolean deep() {
		return true;
	}

	@Override
	public void traverse(GenericVisitor<Reference> v) {
		ReferenceStoreJcrImpl store = new ReferenceStoreJcrImpl(session);
		Set<String> seen = new HashSet<>();
		LinkedList<Reference> queue = new LinkedList<>();
		for (Reference ref : start) {
			// Start paths go into seen first, so a link back to a start reference never visits it.
			seen.add(ref.getResourcePath());
			queue.addAll(children(store, ref));
		}
		while (!queue.isEmpty()) {
			Reference ref = queue.poll();
			// Deduplication happens when a reference is polled, not when it is queued, so the
			// queue may hold repeats. For example, if A links to B twice, B is queued twice but
			// visited once.
			if (ref.getResourcePath() == null || !seen.add(ref.getResourcePath())) {
				continue;
			}
			v.visit(ref, session);
			if (deep()) {
				queue.addAll(children(store, ref));
			}
		}
	}

	static List<Reference> children(ReferenceStoreJcrImpl store, Reference ref) {
		List<Reference> result = new ArrayList<>();
		// ReferenceStore.getReferences throws when nothing is kept for a reference; the catch
		// turns that into an empty child list rather than a failed walk.
		try {
			for (DitaLink link : store.getReferences(ref).forwardRefs) {
				// conrefend and key references are not followed. Only these three targets count,
				// and only when they have a resource path.
				for (Reference target : new Reference[] { link.href, link.conref, link.data }) {
					if (target != null && target.getResourcePath() != null) {
						result.add(target);
					}
				}
			}
		} catch (Exception e) {
			// nothing stored: no children
		}
		return result;
	}
}
