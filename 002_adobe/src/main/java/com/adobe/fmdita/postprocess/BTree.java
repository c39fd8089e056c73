package com.adobe.fmdita.postprocess;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * A key-value store in the repository: each key is a property, spread over two levels of bucket
 * nodes below the root by a hash of the key, so that no node gets too many properties.
 */
public class BTree {
	/**
	 * Characters escaped as %XX in property names.
	 */
	private static final String ILLEGAL = ":[]*|\"'\t\r\n";
	private final Node root;

	public BTree(Node root) {
		this.root = root;
	}

	/** The sizes and order of the older tree layouts are not needed by the bucket layout. */
	public BTree(Node root, int minChildren, int maxChildren, Comparator<String> order) {
		this(root);
	}

	/** The tree whose root is at path; the root node must exist. */
	public static BTree getInstance(String path, Session session) throws RepositoryException {
		// A missing root node throws PathNotFoundException.
		return new BTree(session.getNode(path));
	}

	/** The key as a property name: "/" becomes "_", characters names cannot hold are escaped as %XX. */
	public static String fixKey(String key) {
		// Example: "a/b:c" becomes "a_b%3Ac".
		StringBuilder sb = new StringBuilder();
		for (char c : key.replace('/', '_').toCharArray()) {
			if (ILLEGAL.indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The bucket node that holds (or will hold) the key, created when missing. */
	public Node getBTreeNodeForKey(String key) throws RepositoryException {
		// Hashing the fixed key keeps store and lookup pointing to the same bucket for the same
		// key.
		String hash = hash(fixKey(key));
		// Example: hash "3f0a" gives root/b3f/b0a, so there are at most 256 children per level and
		// 65536 buckets.
		Node level1 = JcrUtils.getOrAddNode(root, "b" + hash.substring(0, 2), JcrConstants.NT_UNSTRUCTURED);
		return JcrUtils.getOrAddNode(level1, "b" + hash.substring(2, 4), JcrConstants.NT_UNSTRUCTURED);
	}

	/** Sets the value of the key. */
	public void addProperty(String key, Value value) throws RepositoryException {
		// The fixed key, not the raw one, is the property name.
		addPropertyToNode(getBTreeNodeForKey(key), key, value);
	}

	/**
	 * The node must be the key's bucket, or getProperty will not find the value.
	 */
	public void addPropertyToNode(Node node, String key, Value value) throws RepositoryException {
		node.setProperty(fixKey(key), value);
	}

	/** The property kept for the key, or null. */
	public Property getProperty(String key) throws RepositoryException {
		// Even a read adds missing bucket nodes, as unsaved changes in the session.
		Node node = getBTreeNodeForKey(key);
		String name = fixKey(key);
		return node.hasProperty(name) ? node.getProperty(name) : null;
	}

	private static String hash(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// The first two digest bytes, always as four lowercase hex digits. Formatter prints a
			// negative byte unsigned, so -1 gives "ff".
			return String.format("%02x%02x", digest[0], digest[1]);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/** Every key property of the tree below root. */
	public static ArrayList<Property> getProperties(Node root) throws RepositoryException {
		ArrayList<Property> result = new ArrayList<>();
		PropertyIterator props = root.getProperties();
		while (props.hasNext()) {
			Property p = props.nextProperty();
			// Skips system properties such as jcr:primaryType.
			if (!p.getName().startsWith("jcr:")) {
				result.add(p);
			}
		}
		// Walks every child node, not only bucket nodes, and includes root's own properties.
		NodeIterator children = root.getNodes();
		while (children.hasNext()) {
			result.addAll(getProperties(children.nextNode()));
		}
		return result;
	}
}
