/*
 * Chainable holder for the details of a Cf: a string-to-string mapping, a title, a model and the
 * publish conditions of a guides topic. Each setter keeps the reference it is given and returns
 * this, so an instance can be built in one expression. Any getter whose field was never set
 * returns null.
 */
package com.adobe.aem.guides.article.publish.cf.dto;

import com.adobe.guides.dto.PublishConditionsDto;

import java.util.Map;

public class CfDetailsDto {
    /**
     * The map reference itself is stored, not copied, so later changes made through the caller's
     * map show up here.
     */
    private Map<String, String> mapping;
    private String title;
    private String model;
    private PublishConditionsDto guidesTopicPublishConditions;

    public Map<String, String> getMapping() {
        return mapping;
    }

    public CfDetailsDto setMapping(Map<String, String> mapping) {
        this.mapping = mapping;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CfDetailsDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getModel() {
        return model;
    }

    public CfDetailsDto setModel(String model) {
        this.model = model;
        return this;
    }

    public PublishConditionsDto getGuidesTopicPublishConditions() {
        return guidesTopicPublishConditions;
    }

    public CfDetailsDto setGuidesTopicPublishConditions(PublishConditionsDto guidesTopicPublishConditions) {
        this.guidesTopicPublishConditions = guidesTopicPublishConditions;
        return this;
    }
}
