/*
 * Binds a JSON request into one object through a Jackson creator that demands seven properties.
 * Any field, including the three optional ones, can then be changed through setters that return
 * the instance for chaining.
 */
package com.adobe.aem.guides.article.publish.xf.dto;

import com.adobe.guides.dto.PublishConditionsDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class XfRequestDto {
    private String name;
    private String title;
    private String xfTemplate;
    private String topicPath;
    private String xfCreationPath;
    private String content;
    /**
     * Not set by the creator, so this field, publishConditions and mappingName stay null until
     * their setters are called.
     */
    private String selectedFolderProfile;
    /**
     * A primitive, so it can never be null; the creator requires it in the JSON.
     */
    private boolean globalMapping;
    private PublishConditionsDto publishConditions;
    private String mappingName;

    /**
     * Jackson calls this creator and rejects input that lacks any of the seven named properties,
     * so a missing globalMapping fails rather than silently becoming false. JSON keys are matched
     * by annotation name, but direct Java callers must pass the arguments in this order: name,
     * title, xfTemplate, xfCreationPath, topicPath, globalMapping, content.
     */
    @JsonCreator
    public XfRequestDto(@JsonProperty(value = "name", required = true)final String name,
                        @JsonProperty(value = "title", required = true)final String title,
                        @JsonProperty(value = "xfTemplate", required = true)final String xfTemplate,
                        @JsonProperty(value = "xfCreationPath", required = true)final String xfCreationPath,
                        @JsonProperty(value = "topicPath", required = true)final String topicPath,
                        @JsonProperty(value = "globalMapping", required = true)final boolean globalMapping,
                        @JsonProperty(value = "content", required = true)final String content) {
        this.name = name;
        this.title = title;
        this.xfTemplate = xfTemplate;
        this.xfCreationPath = xfCreationPath;
        this.globalMapping = globalMapping;
        this.topicPath = topicPath;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters return this, so calls such as setName(n).setTitle(t) chain. They do not repeat the
     * creator's required checks, so null can be set here.
     */
    public XfRequestDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public XfRequestDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getXfTemplate() {
        return xfTemplate;
    }

    public XfRequestDto setXfTemplate(String xfTemplate) {
        this.xfTemplate = xfTemplate;
        return this;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public XfRequestDto setTopicPath(String topicPath) {
        this.topicPath = topicPath;
        return this;
    }

    public String getXfCreationPath() {
        return xfCreationPath;
    }

    public XfRequestDto setXfCreationPath(String xfCreationPath) {
        this.xfCreationPath = xfCreationPath;
        return this;
    }

    public String getContent() {
        return content;
    }

    public XfRequestDto setContent(String content) {
        this.content = content;
        return this;
    }

    public String getSelectedFolderProfile() {
        return selectedFolderProfile;
    }

    public XfRequestDto setSelectedFolderProfile(String selectedFolderProfile) {
        this.selectedFolderProfile = selectedFolderProfile;
        return this;
    }

    public boolean isGlobalMapping() {
        return globalMapping;
    }

    public XfRequestDto setGlobalMapping(boolean globalMapping) {
        this.globalMapping = globalMapping;
        return this;
    }

    public PublishConditionsDto getPublishConditions() {
        return publishConditions;
    }

    public XfRequestDto setPublishConditions(PublishConditionsDto publishConditions) {
        this.publishConditions = publishConditions;
        return this;
    }

    public String getMappingName() {
        return mappingName;
    }

    public XfRequestDto setMappingName(String mappingName) {
        this.mappingName = mappingName;
        return this;
    }
}
