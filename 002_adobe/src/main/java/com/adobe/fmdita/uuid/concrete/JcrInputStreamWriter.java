/*
 * Writes a stream into the node that JcrInputStreamReader.dataNode picks, so reading and writing
 * address the same jcr:data property; saving is left to commit.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.InputStreamWriter;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

/** Writes the content of an asset (its original rendition) or file; commit saves the session. */
public class JcrInputStreamWriter implements InputStreamWriter {
	private final Node node;

	public JcrInputStreamWriter(Node node) {
		this.node = node;
	}

	@Override
	public void write(InputStream stream) throws RepositoryException {
		// Uses the same lookup as reading: a version's frozen node, then the original rendition,
		// jcr:content or the node itself; a node with none of these throws RepositoryException.
		Node data = JcrInputStreamReader.dataNode(node);
		Binary binary = node.getSession().getValueFactory().createBinary(stream);
		data.setProperty("jcr:data", binary);
		// jcr:lastModified is set to the time of the write, before commit.
		data.setProperty("jcr:lastModified", Calendar.getInstance());
	}

	@Override
	public void commit() throws RepositoryException {
		// Saves the whole session, including any other pending changes made through it.
		node.getSession().save();
	}
}
