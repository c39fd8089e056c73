/*
 * Two-way string map stored in the repository. setValue writes key->value into one BTree and
 * value->key into the other, and removeValue deletes both halves. forward picks the direction:
 * true uses the pathToUuid tree, false the uuidToPath tree. init creates the nodes the two trees
 * live under.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DualMapDataStore;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Path to UUID and UUID to path, for UUIDs handed out before their asset was post-processed.
 * Two trees under /var/dxml/btree.
 */
public class DefaultDualMapDataStore implements DualMapDataStore {
	static final String FORWARD = "/var/dxml/btree/pathToUuid";
	static final String BACKWARD = "/var/dxml/btree/uuidToPath";
	private final Session session;

	private DefaultDualMapDataStore(Session session) {
		this.session = session;
	}

	public static DualMapDataStore getInstance(Session session) {
		return new DefaultDualMapDataStore(session);
	}

	/** Creates the two trees; /var/dxml must exist. */
	public static void init(Session session) throws RepositoryException {
		// getOrAddNode makes init safe to run again: existing trees and their entries stay in
		// place.
		Node btree = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(btree, "pathToUuid", JcrConstants.NT_UNSTRUCTURED);
		JcrUtils.getOrAddNode(btree, "uuidToPath", JcrConstants.NT_UNSTRUCTURED);
	}

	private BTree tree(boolean forward) throws RepositoryException {
		return BTree.getInstance(forward ? FORWARD : BACKWARD, session);
	}

	@Override
	public Property getValue(String key, boolean forward) throws RepositoryException {
		return tree(forward).getProperty(key);
	}

	@Override
	public void setValue(String key, String value, boolean forward) throws RepositoryException {
		// Both directions are written here with no save, so a save of the session commits them
		// together.
		tree(forward).addProperty(key, session.getValueFactory().createValue(value));
		tree(!forward).addProperty(value, session.getValueFactory().createValue(key));
	}

	@Override
	public void removeValue(String key, boolean forward) throws RepositoryException {
		Property p = getValue(key, forward);
		if (p == null) {
			return;
		}
		// The reverse entry is removed only while it still points back to this key. Removing path
		// /a that maps to u deletes u->/a, but a mapping u->/b is kept.
		Property other = tree(!forward).getProperty(p.getString());
		if (other != null && key.equals(other.getString())) {
			other.remove();
		}
		p.remove();
	}
}
