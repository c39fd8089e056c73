// Stand-in for a host API (user API: reads user profiles), written from this project's callers.
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;
import org.apache.jackrabbit.api.security.user.Authorizable;

public interface UserPropertiesManager {

    UserProperties getUserProperties(Authorizable authorizable, String relativePath) throws RepositoryException;
}
