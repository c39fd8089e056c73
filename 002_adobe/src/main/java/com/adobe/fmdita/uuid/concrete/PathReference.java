/*
 * Holds a link's text together with the path of the document it appears in, and resolves the text
 * to an absolute repository path and node only when asked.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A reference by repository path, absolute or relative to the folder of its source document.
 */
public class PathReference implements Reference {
	private final String source;
	private final String text;

	/**
	 * With no source, relative text cannot be resolved and stays relative in getResourcePath.
	 */
	public PathReference(String text) {
		this(null, text);
	}

	public PathReference(String source, String text) {
		this.source = source;
		this.text = text;
	}

	@Override
	public <T> T accept(ReferenceVisitor<T> rv) {
		return rv.visit(this);
	}

	@Override
	public String getString() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public String getSource() {
		return source;
	}

	/**
	 * The absolute path without bookmark, "." and ".." resolved; null for a same-file bookmark
	 * or a web or mail link.
	 */
	@Override
	public String getResourcePath() {
		String path = PathUtils.getURLWithoutBookmark(text);
		if (StringUtils.isBlank(path) || PathUtils.isWebUrl(path) || PathUtils.isMailToLink(path)) {
			return null;
		}
		// Relative text is resolved against the source; without a source it comes back as is, and
		// getNode then finds nothing because it needs a leading slash.
		if (!path.startsWith("/")) {
			if (source == null) {
				return path;
			}
			path = PathUtils.getAbsolutePath(source, path);
		}
		// With unix separators, normalizeNoEndSeparator returns null when ".." climbs above the
		// root, as in /a/../../b, and the unnormalized path is returned then.
		String normalized = FilenameUtils.normalizeNoEndSeparator(path, true);
		return normalized == null ? path : normalized;
	}

	@Override
	public String extractHash() {
		return PathUtils.getBookmark(text, false);
	}

	@Override
	public String extractNonHash() {
		return PathUtils.getURLWithoutBookmark(text);
	}

	@Override
	public Node getNode(Session session) {
		String path = getResourcePath();
		try {
			// Only absolute paths that exist are looked up; a repository error gives null, the
			// same as a missing node.
			if (path != null && path.startsWith("/") && session.nodeExists(path)) {
				return session.getNode(path);
			}
		} catch (RepositoryException e) {
			return null;
		}
		return null;
	}
}
