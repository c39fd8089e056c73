package com.adobe.fmdita.uuid;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * A link target as written in a document: a repository path or a UUID, with an optional
 * bookmark, seen from the source document it appears in.
 */
public interface Reference {

	<T> T accept(ReferenceVisitor<T> rv);

	/** The text of the reference, bookmark included. */
	String getString();

	/** The path of the document the reference is written in, or null. */
	String getSource();

	/** The target without bookmark: an absolute path, or the bare UUID; null for a same-file bookmark. */
	String getResourcePath();

	/** The bookmark without "#", or null when there is none. */
	String extractHash();

	/** The text without the bookmark. */
	String extractNonHash();

	/** The node the reference points to, or null. */
	Node getNode(Session session);
}
