/*
 * Stores each document's DitaLinks as JSON in a BTree keyed by the document's UUID where one is
 * found. setReferences writes the JSON as a binary value, and getReferences reads binary or string
 * values back through the same Gson setup. Both methods go through key, so the path form and the
 * UUID form of a reference reach the same entry.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceStore;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * The forward and backward links of each document, as JSON in the tree
 * /var/dxml/btree/references, by the UUID of the document.
 */
public class ReferenceStoreJcrImpl implements ReferenceStore {
	static final String PATH = "/var/dxml/btree/references";
	private final Session session;
	private final Gson gson;

	public ReferenceStoreJcrImpl(Session session) {
		this.session = session;
		// Custom adapters are registered for the Reference interface, so DitaLinks fields typed as
		// Reference can be written and read back.
		gson = new GsonBuilder().registerTypeAdapter(Reference.class, new BooleanSerializer())
				.registerTypeAdapter(Reference.class, new BooleanDeserializer()).create();
	}

	/** Creates the tree; /var/dxml must exist. */
	public static void init(Session session) throws RepositoryException {
		Node btree = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(btree, "references", JcrConstants.NT_UNSTRUCTURED);
	}

	/** A UUID reference is kept by its UUID; a path reference by the UUID of its asset, else its path. */
	private String key(Reference ref) throws RepositoryException {
		// A path reference whose asset has a UUID is keyed by that UUID; otherwise the resource
		// path itself is the key, and null means nothing can be stored or found.
		String key = ref.getResourcePath();
		if (key != null && ref instanceof PathReference) {
			String uuid = UuidUtils.getUUID(key, session);
			if (uuid != null) {
				key = uuid;
			}
		}
		return key;
	}

	@Override
	public void setReferences(Reference ref, DitaLinks links) throws ApplicationException, RepositoryException {
		String key = key(ref);
		// A reference with no resource path, such as a same-file bookmark, is quietly not stored.
		if (key == null) {
			return;
		}
		// The JSON is written as UTF-8 bytes into a binary value; the stream is closed by
		// try-with-resources, and an IOException is wrapped with the key.
		try (InputStream in = new ByteArrayInputStream(gson.toJson(links).getBytes(StandardCharsets.UTF_8))) {
			Binary binary = session.getValueFactory().createBinary(in);
			BTree.getInstance(PATH, session).addProperty(key, session.getValueFactory().createValue(binary));
		} catch (IOException e) {
			throw new ApplicationException("Unable to store references of " + key, e);
		}
	}

	@Override
	public DitaLinks getReferences(Reference ref) throws ApplicationException, RepositoryException {
		String key = key(ref);
		Property p = key == null ? null : BTree.getInstance(PATH, session).getProperty(key);
		// A missing key or entry throws instead of returning empty links; processParentMaps relies
		// on this to skip maps with nothing stored.
		if (p == null) {
			throw new ApplicationException("No references stored for " + ref);
		}
		try {
			// Binary values, as setReferences writes them, are read as a UTF-8 stream; values of
			// any other type are read as strings.
			String json = p.getType() == PropertyType.BINARY
					? IOUtils.toString(p.getBinary().getStream(), StandardCharsets.UTF_8) : p.getString();
			return gson.fromJson(json, DitaLinks.class);
		} catch (IOException e) {
			throw new ApplicationException("Unable to read references of " + key, e);
		}
	}
}
