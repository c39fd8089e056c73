/*
 * Exposes a user's id, path, display name and the underlying Jackrabbit User.
 */
package com.adobe.fmdita.xmleditor.userlist.dto;

import org.apache.jackrabbit.api.security.user.User;

public interface GuidesUser {

    String getId();

    String getPath();

    String getDisplayName();

    User getUser();
}
