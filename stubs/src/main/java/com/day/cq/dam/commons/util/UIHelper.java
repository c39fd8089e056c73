// Stand-in for a host API (DAM API: helpers for the asset UI), written from this project's callers.
package com.day.cq.dam.commons.util;

import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

public class UIHelper {

    private UIHelper() {
    }

    /**
     * The title shown for a resource: the asset's dc:title metadata, else the jcr:title of its
     * jcr:content or of itself, else its name.
     */
    public static String getTitle(Resource resource) {
        if (resource == null) {
            return null;
        }
        String title = firstString(resource.getChild("jcr:content/metadata"), "dc:title");
        if (title == null) {
            title = firstString(resource.getChild("jcr:content"), "jcr:title");
        }
        if (title == null) {
            title = firstString(resource, "jcr:title");
        }
        return title != null ? title : resource.getName();
    }

    /** Whether the session of the access control manager holds the named privilege on the resource. */
    public static boolean hasPermission(AccessControlManager acm, Resource resource, String privilege)
            throws RepositoryException {
        if (acm == null || resource == null) {
            return false;
        }
        Privilege[] privileges = new Privilege[] {acm.privilegeFromName(privilege)};
        return acm.hasPrivileges(resource.getPath(), privileges);
    }

    private static String firstString(Resource resource, String name) {
        if (resource == null) {
            return null;
        }
        ValueMap props = resource.getValueMap();
        String[] values = props.get(name, String[].class);
        if (values != null && values.length > 0 && values[0] != null && !values[0].trim().isEmpty()) {
            return values[0];
        }
        return null;
    }
}
