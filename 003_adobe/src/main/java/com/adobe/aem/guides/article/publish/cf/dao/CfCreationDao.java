/*
 * Mutable holder for the inputs of one Cf creation: the JCR node to create under, the name of the
 * new node, the acting username and the model path. Each setter stores its argument as given and
 * returns this so calls chain. Nothing is validated or defaulted, so any field never set stays
 * null.
 */
package com.adobe.aem.guides.article.publish.cf.dao;

import javax.jcr.Node;

public class CfCreationDao {
    private Node destinationNode;
    private String cfNodeName;
    private String username;
    private String cfModelPath;

    public Node getDestinationNode() {
        return destinationNode;
    }

    public CfCreationDao setDestinationNode(Node destinationNode) {
        this.destinationNode = destinationNode;
        return this;
    }

    public String getCfNodeName() {
        return cfNodeName;
    }

    public CfCreationDao setCfNodeName(String cfNodeName) {
        this.cfNodeName = cfNodeName;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CfCreationDao setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getCfModelPath() {
        return cfModelPath;
    }

    public CfCreationDao setCfModelPath(String cfModelPath) {
        this.cfModelPath = cfModelPath;
        return this;
    }
}
