/*
 * Walks each listed folder breadth-first with its own queue and hands the path of each dam:Asset
 * node to the visitor; folders that do not exist are skipped. No seen set is kept, so an asset
 * under two listed folders is visited once per folder.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;

/** Visits every asset below the given folders (an asset path given itself is visited too). */
public class FolderTraverser implements Traverser {
	private final List<String> folders;
	private final Session session;

	public FolderTraverser(List<String> folders, Session session) {
		this.folders = folders;
		this.session = session;
	}

	@Override
	public void traverse(Visitor v) throws Exception {
		for (String folder : folders) {
			if (!session.nodeExists(folder)) {
				continue;
			}
			Deque<Node> todo = new ArrayDeque<>();
			todo.add(session.getNode(folder));
			while (!todo.isEmpty()) {
				Node n = todo.poll();
				// An asset is a leaf here: its child nodes are never queued.
				if (n.isNodeType("dam:Asset")) {
					v.visit(n.getPath(), session);
					continue;
				}
				NodeIterator it = n.getNodes();
				while (it.hasNext()) {
					Node child = it.nextNode();
					// jcr:content children are never queued, so only the nodes below a non-asset
					// node's other children are searched.
					if (!"jcr:content".equals(child.getName())) {
						todo.add(child);
					}
				}
			}
		}
	}
}
