/*
 * Walks a JCR node and all its descendants breadth-first, starting with the root itself: next
 * removes the head of a queue, appends that node's children to the tail, and returns it.
 */
package com.adobe.fmdita.common;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;

public class DeepNodeIterator implements Iterator<Node> {

	private final ArrayDeque<Node> queue;

	private final Logger logger;

	public DeepNodeIterator(Node node, Logger logger) {
		this.logger = logger;
		queue = new ArrayDeque<>();
		queue.add(node);
	}

	@Override
	public boolean hasNext() {
		if (queue.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public Node next() {
		if (queue.isEmpty()) {
			throw new NoSuchElementException();
		}
		Node n = queue.removeFirst();
		try {
			NodeIterator it = n.getNodes();
			while (it.hasNext()) {
				queue.addLast(it.nextNode());
			}
		} catch (RepositoryException e) {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("", e);
			}
		}
		return n;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
