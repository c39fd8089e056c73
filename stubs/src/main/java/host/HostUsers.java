// The host stand-in's user services: a resolver gives its session's user manager and its own user
// (Authorizable); a user's properties under a relative path ("profile") are read from the user's node.
package host;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

final class HostUsers implements UserPropertiesManager {

    private final ResourceResolver resolver;

    HostUsers(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    static UserManager userManager(ResourceResolver resolver) {
        Session session = resolver.adaptTo(Session.class);
        try {
            return session instanceof JackrabbitSession ? ((JackrabbitSession) session).getUserManager() : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    static Authorizable user(ResourceResolver resolver) {
        UserManager users = userManager(resolver);
        try {
            return users == null ? null : users.getAuthorizable(resolver.getUserID());
        } catch (RepositoryException e) {
            return null;
        }
    }

    @Override
    public UserProperties getUserProperties(Authorizable authorizable, String relativePath) throws RepositoryException {
        return authorizable == null ? null : new Properties(authorizable, relativePath);
    }

    final class Properties implements UserProperties {
        private final Authorizable authorizable;
        private final String path;

        Properties(Authorizable authorizable, String relativePath) {
            this.authorizable = authorizable;
            this.path = relativePath == null || relativePath.isEmpty() ? "" : relativePath + "/";
        }

        /** Given and family name, else the e-mail address, else the user id. */
        @Override
        public String getDisplayName() throws RepositoryException {
            String name = ((getOrEmpty("givenName") + " " + getOrEmpty("familyName"))).trim();
            if (name.isEmpty()) {
                name = getOrEmpty("email");
            }
            return name.isEmpty() ? authorizable.getID() : name;
        }

        private String getOrEmpty(String name) throws RepositoryException {
            String value = getProperty(name);
            return value == null ? "" : value;
        }

        @Override
        public String[] getPropertyNames() throws RepositoryException {
            List<String> names = new ArrayList<>();
            String rel = path.isEmpty() ? "." : path.substring(0, path.length() - 1);
            if (!resolver.adaptTo(Session.class).nodeExists(authorizable.getPath() + (path.isEmpty() ? "" : "/" + rel))) {
                return new String[0];
            }
            for (Iterator<String> it = authorizable.getPropertyNames(rel); it.hasNext();) {
                names.add(it.next());
            }
            return names.toArray(new String[0]);
        }

        @Override
        public String getProperty(String relativePath) throws RepositoryException {
            Value[] values = authorizable.getProperty(path + relativePath);
            return values == null || values.length == 0 ? null : values[0].getString();
        }

        @Override
        public Resource getResource(String relativePath) throws RepositoryException {
            return resolver.getResource(authorizable.getPath() + "/" + path + relativePath);
        }
    }
}
