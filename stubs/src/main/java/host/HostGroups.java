// The host stand-in's own user groups that the code expects to find (the projects administrators' group, and the
// administrators' group with the admin user in it).
package host;

import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;

final class HostGroups {

    private HostGroups() {
    }

    static void register(Host host) {
        try {
            Session session = host.resourceResolver().adaptTo(Session.class);
            UserManager users = ((JackrabbitSession) session).getUserManager();
            if (users.getAuthorizable("projects-administrators") == null) {
                users.createGroup("projects-administrators");
                session.save();
            }
            if (users.getAuthorizable("administrators") == null) {
                users.createGroup("administrators").addMember(users.getAuthorizable("admin"));
                session.save();
            }
        } catch (Exception e) {
            throw new IllegalStateException("no host groups: " + e.getMessage(), e);
        }
    }
}
