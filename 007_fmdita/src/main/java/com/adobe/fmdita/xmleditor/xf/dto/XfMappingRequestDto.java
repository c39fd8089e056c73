/*
 * Carries the three request values the mapping servlet reads from the query string into
 * XfMappingService: the folder profile, whether global mapping is wanted, and a topic path. Each
 * setter returns this, so calls can be chained.
 */
package com.adobe.fmdita.xmleditor.xf.dto;

public class XfMappingRequestDto {
    private String selectedFolderProfile;
    private boolean globalMapping;
    private String topicPath;

    /**
     * Arguments are stored as given, with no null or blank checks; the servlet validates them
     * before it builds the object.
     */
    public XfMappingRequestDto(String selectedFolderProfile, boolean globalMapping, String topicPath) {
        this.globalMapping = globalMapping;
        this.topicPath = topicPath;
        this.selectedFolderProfile = selectedFolderProfile;
    }

    public String getSelectedFolderProfile() {
        return selectedFolderProfile;
    }

    public XfMappingRequestDto setSelectedFolderProfile(String selectedFolderProfile) {
        this.selectedFolderProfile = selectedFolderProfile;
        return this;
    }

    public boolean isGlobalMapping() {
        return globalMapping;
    }

    public XfMappingRequestDto setGlobalMapping(boolean globalMapping) {
        this.globalMapping = globalMapping;
        return this;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public XfMappingRequestDto setTopicPath(String topicPath) {
        this.topicPath = topicPath;
        return this;
    }
}
