/*
 * Adapts a JCR NodeIterator so that each child comes back as a NodeHolder given its node directly,
 * with no path lookup.
 */
package com.adobe.fmdita.common;

import javax.jcr.NodeIterator;

/**
 * Iterates child nodes as NodeHolders.
 */
public class NodeHolderIterator {

    private final NodeIterator iterator;

    public NodeHolderIterator(NodeIterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public NodeHolder nextNode() {
        return new NodeHolder(iterator.nextNode());
    }
}
