/*
 * Carries one xf reference back to callers: its repository path, title, name, template, selected
 * folder profile, global-mapping flag, publish conditions and publish time. Every setter returns
 * this, so XfReferencesService can fill an instance in one chained expression. Getters return the
 * fields as stored.
 */
package com.adobe.dxml.article.publish.xf.dto;

import com.adobe.guides.dto.PublishConditionsDto;

public class XfReferencesResponseDto {

    /**
     * Filled with the repository path of the referenced node.
     */
    private String path;
    private String title;
    /**
     * Filled by the service with the last segment of path.
     */
    private String name;
    private String template;
    private String selectedFolderProfile;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean globalMapping;
    private PublishConditionsDto publishConditions;
    /**
     * Boxed, so it stays null until set; the service copies it from the stored output reference.
     */
    private Long publishTime;

    public String getPath() {
        return path;
    }

    public XfReferencesResponseDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public XfReferencesResponseDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getName() {
        return name;
    }

    public XfReferencesResponseDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public XfReferencesResponseDto setTemplate(String template) {
        this.template = template;
        return this;
    }

    public String getSelectedFolderProfile() {
        return selectedFolderProfile;
    }

    public XfReferencesResponseDto setSelectedFolderProfile(String selectedFolderProfile) {
        this.selectedFolderProfile = selectedFolderProfile;
        return this;
    }

    public boolean isGlobalMapping() {
        return globalMapping;
    }

    public XfReferencesResponseDto setGlobalMapping(boolean globalMapping) {
        this.globalMapping = globalMapping;
        return this;
    }

    public PublishConditionsDto getPublishConditions() {
        return publishConditions;
    }

    public XfReferencesResponseDto setPublishConditions(PublishConditionsDto publishConditions) {
        this.publishConditions = publishConditions;
        return this;
    }

    public Long getPublishTime() {
        return publishTime;
    }

    public XfReferencesResponseDto setPublishTime(Long publishTime) {
        this.publishTime = publishTime;
        return this;
    }
    
}
