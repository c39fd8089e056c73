/*
 * Carries the filters of a user-list request: roles, a path, a fuzzy search term, ids and paging.
 * Besides the raw role list it keeps userRolesMap, which starts with the three default roles set
 * to false and flags which of them were requested. updateUserRolesMap rebuilds those flags only
 * while useRoles is true. Because of that, setUseRoles(true) has to come before setUserRoles or
 * setUserRolesMap for the flags to follow the list.
 */
package com.adobe.fmdita.xmleditor.userlist.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetAllUsersRequestDto {
    private List<String> userRoles;
    private boolean useRoles;
    private String path;
    private String fuzzySearchTerm;
    private List<String> searchIds;
    private int limit;
    private int offset;
    private int currentPage;

    private Map<String, Boolean> userRolesMap;

    @JsonIgnore
    private String[] defaultRoles = { "publishers", "authors", "reviewers" };
   
    public GetAllUsersRequestDto(){
        userRoles = new ArrayList<>();
        userRolesMap = new HashMap<>();
        useRoles = false;
        limit = -1;
        offset = 0;
        currentPage = 0;
        initializeUserRolesMap();
    }

    /**
     * Sets each default role to false. Keys that are not defaults are left untouched, so this
     * resets the flags without clearing the map.
     */
    public void initializeUserRolesMap(){
        for(String role : defaultRoles) {
            userRolesMap.put(role, false);
        }
    }

    /**
     * Does nothing while useRoles is false. Otherwise it resets the defaults to false, then sets
     * true for each listed role that is already a key and ignores the rest. Example: with useRoles
     * true and roles [authors, admins], publishers is false, authors is true and reviewers is
     * false; admins is not added.
     */
    public void updateUserRolesMap(){
        if (!useRoles) return;
        initializeUserRolesMap();
        for(String role : userRoles){
            if(userRolesMap.containsKey(role)){
                userRolesMap.put(role, true);
            }
        }
    }
    public List<String> getUserRoles() {
        return userRoles;
    }

    /**
     * The list is stored as given and, when useRoles is true, the flags are recomputed from it; a
     * null list makes that recompute throw.
     */
    public GetAllUsersRequestDto setUserRoles(List<String> userRoles) {
        this.userRoles = userRoles;
        updateUserRolesMap();
        return this;
    }

    public String getPath() {
        return path;
    }

    public GetAllUsersRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean isUseRoles() {
        return useRoles;
    }

    public GetAllUsersRequestDto setUseRoles(boolean useRoles) {
        this.useRoles = useRoles;
        return this;
    }

    public Map<String, Boolean> getUserRolesMap() {
        return userRolesMap;
    }

    /**
     * The given map replaces the current one and, when useRoles is true, is then changed in place,
     * so the caller's own map gains the default keys.
     */
    public GetAllUsersRequestDto setUserRolesMap(Map<String, Boolean> userRolesMap) {
        this.userRolesMap = userRolesMap;
        updateUserRolesMap();
        return this;
    }

    public String getFuzzySearchTerm() {
        return fuzzySearchTerm;
    }

    public GetAllUsersRequestDto setFuzzySearchTerm(String fuzzySearchTerm) {
        this.fuzzySearchTerm = fuzzySearchTerm;
        return this;
    }
    public int getLimit() {
        return limit;
    }

    public GetAllUsersRequestDto setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public GetAllUsersRequestDto setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public GetAllUsersRequestDto setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    public List<String> getSearchIds() {
        return searchIds;
    }

    public GetAllUsersRequestDto setSearchIds(List<String> searchIds) {
        this.searchIds = searchIds;
        return this;
    }
}
