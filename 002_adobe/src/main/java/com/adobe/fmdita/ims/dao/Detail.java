/*
 * Holds the Credential list nested inside a Workspace; it is null until binding fills it.
 */
package com.adobe.fmdita.ims.dao;

import java.util.List;

public class Detail {
    private List<Credential> credentials;

    public Detail() {
    }

    public List<Credential> getCredentials() {
        return credentials;
    }
}
