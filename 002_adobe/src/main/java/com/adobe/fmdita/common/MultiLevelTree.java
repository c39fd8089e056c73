package com.adobe.fmdita.common;

import java.util.ArrayDeque;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;

import lombok.SneakyThrows;

/**
 * Spreads many child nodes of a root over a fixed number of levels of folder nodes, so that no
 * node gets too many children. A value's folders are taken from its hash (a number below width
 * at each level), so insert and find place the same value at the same path as long as levels and
 * width stay the same. Nothing is saved.
 */
public class MultiLevelTree {

    private static final String NODE_TYPE = "nt:unstructured";

    private final NodeHolder root;

    private final int levels;

    private final int width;

    public MultiLevelTree(NodeHolder root, int levels, int width) {
        this.root = root;
        this.levels = levels;
        this.width = width;
    }

    /**
     * Adds (or returns the existing) node named after the value and sets its property propName to
     * the value.
     */
    public NodeHolder insert(String propName, String value) {
        NodeHolder parent = root;
        for (String bucket : buckets(value)) {
            parent = parent.getOrAddNode(bucket, NODE_TYPE);
        }
        // The value is used as node name, so it must be a valid JCR name; an existing node is
        // reused and its property set again.
        NodeHolder node = parent.getOrAddNode(value, NODE_TYPE);
        node.setProperty(propName, value);
        return node;
    }

    /**
     * The node inserted for the value, or null when there is none (or no root).
     */
    @SneakyThrows
    public NodeHolder find(String value) {
        // No root node means nothing was inserted yet, so null rather than an error.
        if (!root.exists()) {
            return null;
        }
        StringBuilder relPath = new StringBuilder();
        for (String bucket : buckets(value)) {
            relPath.append(bucket).append('/');
        }
        relPath.append(value);
        Node rootNode = root.getJcrNode();
        return rootNode.hasNode(relPath.toString()) ? new NodeHolder(rootNode.getNode(relPath.toString())) : null;
    }

    /**
     * The node's own properties (jcr: ones left out); empty for a null node.
     */
    @SneakyThrows
    public static ArrayDeque<PropertyHolder> getProperties(NodeHolder node) {
        ArrayDeque<PropertyHolder> properties = new ArrayDeque<>();
        if (node == null) {
            return properties;
        }
        PropertyIterator it = node.getJcrNode().getProperties();
        while (it.hasNext()) {
            Property property = it.nextProperty();
            // Skips jcr: properties such as the node type, leaving only those set by insert or
            // other callers.
            if (!property.getName().startsWith("jcr:")) {
                properties.add(new PropertyHolder(property));
            }
        }
        return properties;
    }

    private String[] buckets(String value) {
        String[] buckets = new String[levels];
        int hash = value.hashCode();
        for (int i = 0; i < levels; i++) {
            // floorMod keeps each bucket in 0..width-1 even for negative hashes: hash -7 with
            // width 10 gives "3", then floorDiv gives -1 and the next level "9". Width 0 throws
            // ArithmeticException.
            buckets[i] = String.valueOf(Math.floorMod(hash, width));
            hash = Math.floorDiv(hash, width);
        }
        return buckets;
    }
}
