/*
 * Visits each given path with the shared session, in array order, without checking that the nodes
 * exist; a path listed twice is visited twice.
 */
package com.adobe.fmdita.reports.traversers;

import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.Visitor;

import javax.jcr.Session;

public class NodeListTraverser implements Traverser {

    private Session session;

    private String[] paths;

    public NodeListTraverser(String[] paths, Session session) {
        this.paths = paths;
        this.session = session;
    }

    public void traverse(Visitor v) {
        for (String path: paths) {
            v.visit(path, session);
        }
    }
}
