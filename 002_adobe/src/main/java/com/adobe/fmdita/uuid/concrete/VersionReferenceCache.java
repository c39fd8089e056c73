/*
 * Stores per-file version link data in a repository BTree under
 * /var/dxml/btree/version-references-v2, keyed by a reference's resource path. setReferences
 * writes a VersionDitaLinks object as Gson JSON in a binary property. getReferences reads and
 * parses it back, and getForwardReferences picks one path's forward links from it. Nothing is held
 * in memory, so each read goes to the repository again. init creates the BTree parent nodes and
 * needs /var/dxml to exist already.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.guides.core.exception.ApplicationException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching for forward and backward Uuid Links(Reference), Uses Gson Library
 */
public class VersionReferenceCache {

	protected static final Logger LOG = LoggerFactory.getLogger(VersionReferenceCache.class.getName());

	protected Gson gson;
	protected Session session;
	
	public static void init(Session session) throws RepositoryException {
		Node dxmlNode = session.getNode("/var/dxml");
		// getOrAddNode leaves existing nodes as they are, so init can be called repeatedly.
		JcrUtils.getOrAddNode(dxmlNode, "btree", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "version-references-v2", JcrConstants.NT_UNSTRUCTURED);
	}
	
	public VersionReferenceCache(Session session) {
		this.session = session;
		
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
		builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());
		gson = builder.create();
	}

	public void setReferences(Reference ref, VersionDitaLinks vdLinks) throws RepositoryException, ApplicationException, IOException {
		final BTree btree = BTree.getInstance("/var/dxml/btree/version-references-v2", session);
		String path = ref.getResourcePath();
		// A reference with no resource path cannot form a key, so nothing is written.
		if (path == null) {
			return;
		}
		
		final String out = gson.toJson(vdLinks);
		
		// The JSON is stored as UTF-8 bytes in a Binary value, and the stream is closed once the
		// property is added.
		try (InputStream in = new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8))) {
			ValueFactory vf = session.getValueFactory();
			Binary b = vf.createBinary(in);
			Value v = vf.createValue(b);
			btree.addProperty(path, v);
		}
	}

	public VersionDitaLinks getReferences(Reference ref) {
		// Starts empty, so a missing property or any failure yields an empty VersionDitaLinks
		// rather than null.
		VersionDitaLinks out = new VersionDitaLinks();
		try {
			final BTree btree = BTree.getInstance("/var/dxml/btree/version-references-v2", session);
			String path = ref.getResourcePath();
			Node n = btree.getBTreeNodeForKey(path);
            // Looks for the property named by BTree.fixKey(path) on the BTree node that owns the
            // path.
            if (n.hasProperty(BTree.fixKey(path))) {
                Property p = n.getProperty(BTree.fixKey(path));
				if (p.getType() == PropertyType.BINARY) {
					out = gson.fromJson(IOUtils.toString(p.getBinary().getStream(), StandardCharsets.UTF_8), VersionDitaLinks.class);
				} else {
					// Non-binary values are still parsed from their string form, after a warning.
					LOG.warn("The type of property in version reference cache is not Binary. The property is {} ", p.getName());

					out = gson.fromJson(p.getString(), VersionDitaLinks.class);
				}
            }
		} catch (Exception e) {
			LOG.warn("Unable to find btree prop for ref {}", ref.getResourcePath());
		}
		return out;
	}
	
	
	public List<DitaLink> getForwardReferences(Reference ref, String path) {
		VersionDitaLinks l = getReferences(ref);
		
		// The map is keyed by path; a path with no entry gives a new empty list.
		if (l.map.containsKey(path)) {
			VersionDitaLink value = l.map.get(path);
			return value.forwardRefs;
		}
		return new ArrayList<>();
	}
}
