/*
 * Breadth-first walk from a root path over references recorded in versioned content. Each dequeued
 * path is visited first. If its node exists and has a version history, the VersionSelector picks
 * the active version, and the nodes that PostProcessVersion.getReferences finds for that version
 * are queued. The visited set is filled when a path is enqueued, so each path is queued and
 * visited at most once even when several nodes reference it. Missing nodes, unversioned nodes and
 * paths with no selected baseline are visited but not expanded.
 */
package com.adobe.fmdita.reports.traversers;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionBFSTraverser implements Traverser {
	private static final Logger logger = LoggerFactory.getLogger(VersionBFSTraverser.class);
	public final String rootPath;
	public final Session session;
	private final boolean noPeerLink;

	private VersionSelector selector;

	public VersionBFSTraverser(String rootPath, Session session, boolean noPeerLink,
		VersionSelector selector) {
		this.rootPath = rootPath;
		this.session = session;
		this.noPeerLink = noPeerLink;
		this.selector = selector;
	}

	@Override
	public void traverse(Visitor v) throws ApplicationException, RepositoryException {
		try {
			LinkedList<String> queue = new LinkedList<>();
			Set<String> visited = new HashSet<>();

			queue.add(rootPath);
			visited.add(rootPath);

			while(!queue.isEmpty()) {
				String currentPath = queue.poll();

				// The visit happens before the existence check, so the visitor also sees paths
				// that are absent from the repository.
				v.visit(currentPath, session);

				try {
					if(!session.nodeExists(currentPath)) {
						continue;
					}
				} catch (RepositoryException e) {
					// A repository error during the existence check is logged and the path is
					// skipped, without ending the walk.
					logger.warn("Error: Exception while traversing path {} ", currentPath, e);
					continue;
				}

				Node currentNode = session.getNode(currentPath);
				if(!currentNode.hasProperty("jcr:versionHistory")) {
					continue;
				}

				BaselineRef bref = this.selector.select(currentPath);
				if(bref == null) {
					continue;
				}

				// now get version
				String _currentVersion = bref.activeVersion;
				// The baseline's version name selects an entry in the node's history. JCR throws a
				// VersionException, a RepositoryException, when no version has that name, and the
				// outer catch rethrows it.
				Version currentVersion = session.getWorkspace().getVersionManager().getVersionHistory(currentPath).getVersion(_currentVersion);

				List<Node> siblings = new ArrayList<>();
				try {
					siblings = PostProcessVersion.getReferences(currentVersion, currentNode);
				} catch (Exception e) {
					// If reading references fails, siblings stays an empty list, so that node
					// becomes a leaf of the walk.
					logger.warn("Exception : {}", e.getMessage());
				}

				if (siblings != null) {
					for (Node node : siblings) {
						if (visited.contains(node.getPath())) {
							continue;
						}

						visited.add(node.getPath());
						queue.add(node.getPath());
					}
				}
			}
		} catch(RepositoryException e){
			throw e;
		} catch(Exception e){
			throw new ApplicationException("Failed to traverse", e);
		}
	}
}
