/*
 * Root of the tree; credentials are reached through project, then workspace, then details.
 */
package com.adobe.fmdita.ims.dao;

public class ServiceAccountConfiguration {

    private Project project;

    public ServiceAccountConfiguration() {
    }

    public Project getProject() {
        return project;
    }
}
