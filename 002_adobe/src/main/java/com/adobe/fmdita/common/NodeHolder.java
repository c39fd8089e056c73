/*
 * Wraps a JCR node for code that does not declare repository exceptions. A holder either gets its
 * node up front or keeps a path and a State, and then loads the node through the State's session
 * on first use and caches it for every later call. Most accessors go through getJcrNode, so on a
 * path holder the first of them pays the lookup; getPath and exists can answer without it.
 * Repository errors escape unchecked through SneakyThrows.
 */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import lombok.SneakyThrows;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * A repository node, given directly or by path (looked up when first used). Repository errors
 * are thrown as they are, undeclared where callers do not declare them.
 */
public class NodeHolder {

    /**
     * Null on a path holder until getJcrNode first succeeds; after that it is the cached node.
     */
    private Node node;

    private final String path;

    /**
     * Null on a holder given a node, and only read while node is still null.
     */
    private final State state;

    public NodeHolder(Node node) {
        this.node = node;
        this.path = null;
        this.state = null;
    }

    public NodeHolder(String path, State state) {
        this.path = path;
        this.state = state;
    }

    @SneakyThrows
    public Node getJcrNode() {
        if (node == null) {
            // Runs once. On a missing path the session's getNode throws PathNotFoundException,
            // which leaves node null, so a later call tries again.
            node = state.getSession().getNode(path);
        }
        return node;
    }

    /**
     * False when the node was given by a path where no node is.
     */
    boolean exists() {
        // Short-circuits before touching state, which is null for holders given a node.
        return node != null || state.nodeExists(path);
    }

    @SneakyThrows
    public String getPath() {
        // An unloaded path holder does no lookup here and returns the stored path as given.
        return node == null ? path : node.getPath();
    }

    @SneakyThrows
    public String getName() {
        return getJcrNode().getName();
    }

    @SneakyThrows
    public boolean hasProperty(String name) {
        return getJcrNode().hasProperty(name);
    }

    @SneakyThrows
    public boolean hasNodes() {
        return getJcrNode().hasNodes();
    }

    @SneakyThrows
    public void setProperty(String name, String value) {
        getJcrNode().setProperty(name, value);
    }

    @SneakyThrows
    public void setProperty(String name, long value) {
        getJcrNode().setProperty(name, value);
    }

    @SneakyThrows
    public void setProperty(String name, boolean value) {
        getJcrNode().setProperty(name, value);
    }

    @SneakyThrows
    public String getString(String name) {
        return getJcrNode().getProperty(name).getString();
    }

    @SneakyThrows
    public String getStringProperty(String name, String defaultValue) {
        Node n = getJcrNode();
        return n.hasProperty(name) ? n.getProperty(name).getString() : defaultValue;
    }

    @SneakyThrows
    public long getLongProperty(String name, long defaultValue) {
        Node n = getJcrNode();
        return n.hasProperty(name) ? n.getProperty(name).getLong() : defaultValue;
    }

    /**
     * Null when the property is absent.
     */
    @SneakyThrows
    public PropertyHolder getPropertyIfExists(String name) {
        Node n = getJcrNode();
        return n.hasProperty(name) ? new PropertyHolder(n.getProperty(name)) : null;
    }

    @SneakyThrows
    public NodeHolderIterator getNodes() {
        return new NodeHolderIterator(getJcrNode().getNodes());
    }

    public NodeHolder addNode(String name, String nodeType) throws RepositoryException {
        return new NodeHolder(getJcrNode().addNode(name, nodeType));
    }

    /**
     * The child, created with the given type if missing. Nothing is saved.
     */
    @SneakyThrows
    public NodeHolder getOrAddNode(String name, String nodeType) {
        return new NodeHolder(JcrUtils.getOrAddNode(getJcrNode(), name, nodeType));
    }

    public void remove() throws RepositoryException {
        getJcrNode().remove();
    }
}
