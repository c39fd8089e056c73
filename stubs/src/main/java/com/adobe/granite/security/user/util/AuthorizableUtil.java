// Stand-in for a host API (user API: helpers for users and groups), written from this project's callers.
package com.adobe.granite.security.user.util;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;

public class AuthorizableUtil {

    private AuthorizableUtil() {
    }

    /**
     * "givenName familyName" from the profile of the user or group with the given id, or the id
     * itself when the profile names nobody or the authorizable can't be read.
     */
    public static String getFormattedName(ResourceResolver resolver, String authorizableId) {
        if (resolver == null || authorizableId == null) {
            return authorizableId;
        }
        try {
            UserManager userManager = resolver.adaptTo(UserManager.class);
            if (userManager == null) {
                Session session = resolver.adaptTo(Session.class);
                if (session instanceof JackrabbitSession) {
                    userManager = ((JackrabbitSession) session).getUserManager();
                }
            }
            Authorizable authorizable = userManager == null ? null : userManager.getAuthorizable(authorizableId);
            if (authorizable == null) {
                return authorizableId;
            }
            String name = (first(authorizable, "profile/givenName") + " " + first(authorizable, "profile/familyName")).trim();
            return name.isEmpty() ? authorizableId : name;
        } catch (RepositoryException e) {
            return authorizableId;
        }
    }

    private static String first(Authorizable authorizable, String property) throws RepositoryException {
        Value[] values = authorizable.getProperty(property);
        return values == null || values.length == 0 ? "" : values[0].getString();
    }
}
