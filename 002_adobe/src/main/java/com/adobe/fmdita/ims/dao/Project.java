/*
 * Middle node of the deserialized tree: it holds the project id and its Organisation and Workspace
 * children, each null if absent.
 */
package com.adobe.fmdita.ims.dao;

public class Project {

    private String id;
    private Organisation org;
    private Workspace workspace;

    public Project() {
    }

    public String getId() {
        return id;
    }

    public Organisation getOrg() {
        return org;
    }

    public Workspace getWorkspace() {
        return workspace;
    }
}
