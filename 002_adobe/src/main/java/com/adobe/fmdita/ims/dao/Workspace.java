/*
 * Workspace node holding its id and the Detail that carries the credential list.
 */
package com.adobe.fmdita.ims.dao;

public class Workspace {

    private String id;
    private Detail details;

    public Workspace() {
    }

    public String getId() {
        return id;
    }

    public Detail getDetails() {
        return details;
    }
}
