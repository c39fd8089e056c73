package com.adobe.fmdita.postprocess;

import java.util.ArrayList;
import java.util.Comparator;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.flat.BTreeManager;
import org.apache.jackrabbit.commons.flat.ItemSequence;
import org.apache.jackrabbit.commons.flat.PropertySequence;
import org.apache.jackrabbit.commons.flat.Rank;

/**
 * A key-value store in the repository: each key is a property, kept in a B-tree of nodes below
 * the root (Jackrabbit's flat BTreeManager), so that no node gets too many properties and the
 * node for a key is found by its order.
 */
public class BTree {
	private static final String ILLEGAL = ":[]*|\"'\t\r\n";
	private static final int MIN_CHILDREN = 100;
	private static final int MAX_CHILDREN = 1000;
	private final BTreeManager manager;
	private final PropertySequence properties;

	public BTree(Node root) throws RepositoryException {
		this(root, MIN_CHILDREN, MAX_CHILDREN, Rank.<String>comparableComparator());
	}

	public BTree(Node root, int minChildren, int maxChildren, Comparator<String> order) throws RepositoryException {
		manager = new BTreeManager(root, minChildren, maxChildren, order, false);
		properties = ItemSequence.createPropertySequence(manager);
	}

	/** The tree whose root is at path; the root node must exist. */
	public static BTree getInstance(String path, Session session) throws RepositoryException {
		return new BTree(session.getNode(path));
	}

	/** The key as a property name: "/" becomes "_", characters names cannot hold are escaped as %XX. */
	public static String fixKey(String key) {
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

	/** The node that holds (or would hold) the key. */
	public Node getBTreeNodeForKey(String key) throws RepositoryException {
		String name = fixKey(key);
		Node node = manager.getRoot();
		Node next = predecessor(node, name);
		while (next != null) {
			node = next;
			next = predecessor(node, name);
		}
		return node;
	}

	/** The child of an inner node named key, else the one with the greatest name before key; null for none or a leaf. */
	private Node predecessor(Node node, String key) throws RepositoryException {
		if (!node.hasNodes() || manager.isLeaf(node)) {
			return null;
		}
		if (node.hasNode(key)) {
			return node.getNode(key);
		}
		Node result = null;
		NodeIterator children = node.getNodes();
		while (children.hasNext()) {
			Node child = children.nextNode();
			if (manager.getOrder().compare(key, child.getName()) > 0
					&& (result == null || manager.getOrder().compare(child.getName(), result.getName()) > 0)) {
				result = child;
			}
		}
		return result;
	}

	/** Sets the value of the key, adding the key when new. */
	public void addProperty(String key, Value value) throws RepositoryException {
		String name = fixKey(key);
		if (properties.hasItem(name)) {
			properties.getItem(name).setValue(value);
		} else {
			properties.addProperty(name, value);
		}
	}

	public void addPropertyToNode(Node node, String key, Value value) throws RepositoryException {
		node.setProperty(fixKey(key), value);
	}

	/** The property kept for the key, or null. */
	public Property getProperty(String key) throws RepositoryException {
		String name = fixKey(key);
		return properties.hasItem(name) ? properties.getItem(name) : null;
	}

	/** Every key property of the tree below root. */
	public static ArrayList<Property> getProperties(Node root) throws RepositoryException {
		ArrayList<Property> result = new ArrayList<>();
		PropertyIterator props = root.getProperties();
		while (props.hasNext()) {
			Property p = props.nextProperty();
			if (!p.getName().startsWith("jcr:")) {
				result.add(p);
			}
		}
		NodeIterator children = root.getNodes();
		while (children.hasNext()) {
			result.addAll(getProperties(children.nextNode()));
		}
		return result;
	}
}
