/*
 * Request body for creating a Cf, built by Jackson through the annotated constructor. Name, title,
 * cfModel and cfCreationPath are the creator properties, each marked required. TopicPath, content
 * and publishConditions are not creator parameters and start as null. Every setter returns this,
 * so values can be overridden or added in a chain after construction.
 */
package com.adobe.aem.guides.article.publish.cf.dto;

import com.adobe.guides.dto.PublishConditionsDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CfRequestDto {
    private String name;
    private String title;
    private String cfModel;
    /**
     * Not set by the constructor, so it stays null until setTopicPath is called.
     */
    private String topicPath;
    private String cfCreationPath;
    /**
     * Values are typed as Object, so entries of any kind fit here; the code that reads them must
     * cast them.
     */
    private Map<String, Object> content;
    private PublishConditionsDto publishConditions;

    /**
     * Only these four JSON properties feed the constructor; the other fields are left untouched
     * here.
     */
    @JsonCreator
    public CfRequestDto(@JsonProperty(value = "name", required = true) String name,
                        @JsonProperty(value = "title", required = true) String title,
                        @JsonProperty(value = "cfModel", required = true) String cfModel,
                        @JsonProperty(value = "cfCreationPath", required = true) String cfCreationPath) {
        this.name = name;
        this.title = title;
        this.cfModel = cfModel;
        this.cfCreationPath = cfCreationPath;
    }

    public String getName() {
        return name;
    }

    public CfRequestDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CfRequestDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getCfModel() {
        return cfModel;
    }

    public CfRequestDto setCfModel(String cfModel) {
        this.cfModel = cfModel;
        return this;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public CfRequestDto setTopicPath(String topicPath) {
        this.topicPath = topicPath;
        return this;
    }

    public String getCfCreationPath() {
        return cfCreationPath;
    }

    public CfRequestDto setCfCreationPath(String cfCreationPath) {
        this.cfCreationPath = cfCreationPath;
        return this;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public CfRequestDto setContent(Map<String, Object> content) {
        this.content = content;
        return this;
    }

    public PublishConditionsDto getPublishConditions() {
        return publishConditions;
    }

    public CfRequestDto setPublishConditions(PublishConditionsDto publishConditions) {
        this.publishConditions = publishConditions;
        return this;
    }
}
