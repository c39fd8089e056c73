package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * A repository session for NodeHolder based code. Repository errors are thrown as they are,
 * undeclared.
 */
public class State {

    private final Session session;

    public State(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * The node at the path, looked up when first used.
     */
    public NodeHolder getNode(String path) {
        // No lookup is done here. A path with no node only fails when the holder is used, unless
        // exists() is checked first.
        return new NodeHolder(path, this);
    }

    @SneakyThrows
    public Node getJCRNode(String path) {
        // A missing path throws PathNotFoundException, undeclared.
        return session.getNode(path);
    }

    @SneakyThrows
    public boolean nodeExists(String path) {
        return session.nodeExists(path);
    }

    @SneakyThrows
    public Node getParentNode(String path) {
        // The root node has no parent, so it throws ItemNotFoundException.
        return session.getNode(path).getParent();
    }

    /**
     * The node at the path, created with the given type if missing, and its missing ancestors
     * with the intermediate type. Nothing is saved.
     */
    @SneakyThrows
    public NodeHolder getOrAddNode(String path, String intermediateNodeType, String nodeType) {
        // autoSave is false, so nothing is saved until save() is called.
        return new NodeHolder(JcrUtils.getOrCreateByPath(path, intermediateNodeType, nodeType, session, false));
    }

    @SneakyThrows
    public void refresh(boolean keepChanges) {
        // Acts on the whole session. refresh(false) discards every pending change, not only those
        // made through one holder.
        session.refresh(keepChanges);
    }

    @SneakyThrows
    public void save() {
        // Saves every pending change of the session.
        session.save();
    }
}
