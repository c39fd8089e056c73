/*
 * A mutable carrier for one generated page reference: its path, title, name, template, publish
 * time and publish conditions. Each setter returns the same instance, so calls can be chained, as
 * is done when one of these is built for each page.
 */
package com.adobe.dxml.article.publish.singletopicpublishing.dto;

import com.adobe.guides.dto.PublishConditionsDto;

public class AemSiteStpReferencesResponseDto {
    private String path;
    private String title;
    private String name;
    private String template;
    /**
     * This is a boxed Long, so it stays null until setPublishTime is called, rather than
     * defaulting to zero as a primitive would.
     */
    private Long publishTime;
    private PublishConditionsDto publishConditions;

    public Long getPublishTime() {
        return publishTime;
    }

    public AemSiteStpReferencesResponseDto setPublishTime(Long publishTime) {
        this.publishTime = publishTime;
        return this;
    }

    public String getPath() {
        return path;
    }

    /**
     * This can be called more than once in a single chain, and the last call wins.
     */
    public AemSiteStpReferencesResponseDto setPath(String path) {
        this.path = path;
        return this;
    }

    public PublishConditionsDto getPublishConditions() {
        return publishConditions;
    }

    public AemSiteStpReferencesResponseDto setPublishConditions(PublishConditionsDto publishConditions) {
        this.publishConditions = publishConditions;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AemSiteStpReferencesResponseDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getName() {
        return name;
    }

    public AemSiteStpReferencesResponseDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public AemSiteStpReferencesResponseDto setTemplate(String template) {
        this.template = template;
        return this;
    }
}
