/*
 * Holds the user filters that a lookup works from: the roles flag and map, a path, a fuzzy search
 * term, ids and paging. One constructor builds it from a GetAllUsersRequestDto by copying each
 * value. The setters return this for chaining, except setFuzzySearchTerm, which returns nothing.
 */
package com.adobe.fmdita.xmleditor.userlist.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFiltersDto {

    private boolean useRoles;

    private String path;

    private String fuzzySearchTerm;

    private List<String> searchIds;

    private Map<String, Boolean> userRolesMap;

    private int limit;

    private int offset;

    private int currentPage;

    /**
     * Sets only the role map and useRoles. The paging fields stay 0 and the path, term and ids
     * stay null, unlike GetAllUsersRequestDto, whose limit starts at -1.
     */
    public UserFiltersDto(){
        userRolesMap = new HashMap();
        useRoles = false;
    }

    /**
     * The role map and ids list are shared by reference with the request object, so a later change
     * to either one is seen through the other.
     */
    public UserFiltersDto(GetAllUsersRequestDto getAllUsersRequestDto) {
        this.userRolesMap = getAllUsersRequestDto.getUserRolesMap();
        this.path = getAllUsersRequestDto.getPath();
        this.useRoles = getAllUsersRequestDto.isUseRoles();
        this.fuzzySearchTerm = getAllUsersRequestDto.getFuzzySearchTerm();
        this.searchIds = getAllUsersRequestDto.getSearchIds();
        this.limit = getAllUsersRequestDto.getLimit();
        this.offset = getAllUsersRequestDto.getOffset();
        this.currentPage = getAllUsersRequestDto.getCurrentPage();
    }

    public boolean isUseRoles() {
        return useRoles;
    }

    public UserFiltersDto setUseRoles(boolean useRoles) {
        this.useRoles = useRoles;
        return this;
    }

    public String getPath() {
        return path;
    }

    public UserFiltersDto setPath(String path) {
        this.path = path;
        return this;
    }

    public Map<String, Boolean> getUserRolesMap() {
        return userRolesMap;
    }

    public UserFiltersDto setUserRolesMap(Map<String, Boolean> userRolesMap) {
        this.userRolesMap = userRolesMap;
        return this;
    }

    public String getFuzzySearchTerm() {
        return fuzzySearchTerm;
    }

    public void setFuzzySearchTerm(String fuzzySearchTerm) {
        this.fuzzySearchTerm = fuzzySearchTerm;
    }

    public int getLimit() {
        return limit;
    }

    public UserFiltersDto setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public UserFiltersDto setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public UserFiltersDto setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    /**
     * A null ids list reads as an empty immutable list, so callers can loop over it without a null
     * check but cannot add to the result.
     */
    public List<String> getSearchIds() {
        return searchIds != null ? searchIds : Collections.emptyList();
    }

    public UserFiltersDto setSearchIds(List<String> searchIds) {
        this.searchIds = searchIds;
        return this;
    }
}
