// Stand-in for a host API (user API: profile properties of a user), written from this project's callers.
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;
import org.apache.sling.api.resource.Resource;

public interface UserProperties {

    String getDisplayName() throws RepositoryException;

    String[] getPropertyNames() throws RepositoryException;

    String getProperty(String relativePath) throws RepositoryException;

    Resource getResource(String relativePath) throws RepositoryException;
}
