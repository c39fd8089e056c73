/*
 * Bundles the JCR node to create under, the new node's name and a username into one holder. Its
 * setters return the instance, so all three values can be chained in one expression.
 */
package com.adobe.aem.guides.article.publish.xf.dao;

import javax.jcr.Node;

public class XfCreationDao {
    private Node destinationNode;
    private String xfNodeName;
    private String username;

    public Node getDestinationNode() {
        return destinationNode;
    }

    public XfCreationDao setDestinationNode(Node destinationNode) {
        this.destinationNode = destinationNode;
        return this;
    }

    public String getXfNodeName() {
        return xfNodeName;
    }

    public XfCreationDao setXfNodeName(String xfNodeName) {
        this.xfNodeName = xfNodeName;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public XfCreationDao setUsername(String username) {
        this.username = username;
        return this;
    }
}
