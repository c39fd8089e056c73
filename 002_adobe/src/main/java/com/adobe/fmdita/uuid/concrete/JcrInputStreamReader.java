package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.InputStreamReader;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

/**
 * Reads the content of an asset (its original rendition), of a file, of a version's frozen node
 * or of a node holding jcr:data itself.
 */
public class JcrInputStreamReader implements InputStreamReader {
	static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";
	private final Node node;

	public JcrInputStreamReader(Node node) {
		this.node = node;
	}

	@Override
	public InputStream read() throws RepositoryException {
		// The caller owns the returned stream and must close it.
		return dataNode(node).getProperty("jcr:data").getBinary().getStream();
	}

	static Node dataNode(Node node) throws RepositoryException {
		// A version is read through its frozen copy of the node.
		if (node instanceof Version) {
			node = ((Version) node).getFrozenNode();
		}
		// The asset rendition is tried first, ahead of a plain file's jcr:content.
		if (node.hasNode(ORIGINAL)) {
			return node.getNode(ORIGINAL);
		}
		if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("jcr:data")) {
			return node.getNode("jcr:content");
		}
		if (node.hasProperty("jcr:data")) {
			return node;
		}
		// Fails when none of the three places holds data.
		throw new RepositoryException("No content at " + node.getPath());
	}
}
