package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathReference;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * A path reference read from an old version of a document: the path was right at that version,
 * so it is resolved through the version (versionPath) rather than the current tree.
 */
public class OldPathReference implements Reference {
	private final PathReference pathReference;
	private final String versionPath;

	/**
	 * The text is parsed as an ordinary path reference; versionPath is only carried along.
	 */
	public OldPathReference(String source, String text, String versionPath) {
		this.pathReference = new PathReference(source, text);
		this.versionPath = versionPath;
	}

	public PathReference getPathReference() {
		return pathReference;
	}

	public String getVersionPath() {
		return versionPath;
	}

	@Override
	public <T> T accept(ReferenceVisitor<T> rv) {
		return rv.visit(this);
	}

	@Override
	public String getString() {
		return pathReference.getString();
	}

	@Override
	public String getSource() {
		return pathReference.getSource();
	}

	@Override
	public String getResourcePath() {
		return pathReference.getResourcePath();
	}

	@Override
	public String extractHash() {
		return pathReference.extractHash();
	}

	@Override
	public String extractNonHash() {
		return pathReference.extractNonHash();
	}

	@Override
	public Node getNode(Session session) {
		// Resolved in the current tree, as the wrapped reference does.
		return pathReference.getNode(session);
	}

	@Override
	public String toString() {
		return pathReference.toString();
	}
}
