/*
 * Walks repository paths breadth-first from root, marking each path visited when it is queued, so
 * each path is visited once. Every reached path goes to the visitor, but only paths with an
 * existing node are expanded. Outgoing references come from ReferenceManagement with one
 * ProfileCache shared across the whole walk.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.visitors.Visitor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

/**
 * Breadth-first from root over the stored outgoing links (href, conref, data) of each document;
 * every path reached is visited once. With noPeerLink, peer links are not followed.
 */
public class NodeBFSTraverser implements Traverser {
	private final String root;
	private final Session session;
	private final boolean noPeerLink;

	public NodeBFSTraverser(String root, Session session, boolean noPeerLink) {
		this.root = root;
		this.session = session;
		this.noPeerLink = noPeerLink;
	}

	@Override
	public void traverse(Visitor v) throws Exception {
		ProfileCache cache = new ProfileCache();
		LinkedList<String> queue = new LinkedList<>();
		Set<String> visited = new HashSet<>();
		queue.add(root);
		visited.add(root);
		while (!queue.isEmpty()) {
			String current = queue.poll();
			v.visit(current, session);
			// A missing node has already been passed to the visitor; it just yields no links.
			if (!session.nodeExists(current)) {
				continue;
			}
			for (Reference ref : ReferenceManagement.getOutRefs(current, session, cache)) {
				if (noPeerLink && "peer".equalsIgnoreCase(ref.scope)) {
					continue;
				}
				for (String target : new String[] { ref.href, ref.conref, ref.data }) {
					// Blank targets, same-file bookmarks and web URLs are dropped before any path
					// is built.
					if (StringUtils.isBlank(target) || PathUtils.isBookmark(target) || PathUtils.isWebUrl(target)) {
						continue;
					}
					// The bookmark is stripped, so two links to different bookmarks of one file
					// give one path and one visit.
					String path = PathUtils.getURLWithoutBookmark(PathUtils.getAbsolutePath(current, target));
					if (visited.add(path)) {
						queue.add(path);
					}
				}
			}
		}
	}
}
