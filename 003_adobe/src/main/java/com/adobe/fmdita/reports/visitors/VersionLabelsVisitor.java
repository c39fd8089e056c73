/*
 * Collects the union of version labels across all visited versioned nodes, skipping paths that
 * were already seen. Only the labels go into the JSON; the path set is used just to skip repeats.
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.visitors.Visitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionLabelsVisitor implements Visitor {

	Set<String> paths;
	Set<String> labels;
	HashMap<String, Object> res;
	private static final Logger logger = LoggerFactory.getLogger(VersionLabelsVisitor.class);

	public VersionLabelsVisitor() {
		this.paths = new HashSet<String>();
		this.labels = new HashSet<String>();

		this.res = new HashMap<String, Object>();
		this.res.put("versionlabels", this.labels);
	}

	@Override
	public void visit(String path, Session session) {
		try {
			// The path is recorded before the existence and versioning checks, so a missing or
			// unversioned path is also not checked again.
			if (paths.contains(path)) {
				return;
			}

			paths.add(path);

			if (!session.nodeExists(path)) {
				return;
			}

			// Nodes without a jcr:versionHistory property are skipped before the version manager
			// is asked.
			if (!session.getNode(path).hasProperty("jcr:versionHistory")) {
				return;
			}

			VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(path);
			String[] labels = history.getVersionLabels();
			// Being a set, labels shared by several nodes appear once.
			this.labels.addAll(Arrays.asList(labels));
		} catch (RepositoryException ex) {
			logger.debug("Failed in path visitor", ex);
		}
	}

	@Override
	public String getJSON() {
		return gson.toJson(this.res);
	}

	@Override
	public String getName() {
		return "versionlabels";
	}

	@Override
	public Object getObj() {
		return this.res;
	}
}
