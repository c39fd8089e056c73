/*
 * Wraps a Jackrabbit User, copying its id and path once at construction alongside a display name
 * supplied by the caller. It also holds a map of effective roles and a profile image path, which
 * callers fill in later through chained setters.
 */
package com.adobe.fmdita.xmleditor.userlist.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.User;

public class GuidesUserDto implements GuidesUser{

    @JsonIgnore
    private User user;
    String id;
    String path;
    String displayName;

    private Map<String,Boolean> effectiveRoles;

    private String profileImagePath;


    /**
     * Reading the id or path may throw RepositoryException, which is passed on to the caller. The
     * image path starts as an empty string and the role map starts empty, so neither getter
     * returns null unless a setter is given null.
     */
    public GuidesUserDto(User user,String displayName) throws RepositoryException {
        this.user=user;
        this.id=user.getID();
        this.path=user.getPath();
        this.profileImagePath = "";
        this.displayName=displayName;
        this.effectiveRoles = new HashMap<>();
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public User getUser() {
        return user;
    }

    public Map<String, Boolean> getEffectiveRoles() {
        return effectiveRoles;
    }

    public GuidesUserDto setEffectiveRoles(Map<String, Boolean> effectiveRoles) {
        this.effectiveRoles = effectiveRoles;
        return this;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public GuidesUserDto setProfileImagePath(String profileImagePath) {
        this.profileImagePath = profileImagePath;
        return this;
    }


}
