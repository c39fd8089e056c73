/*
 * Carries a title, a template identifier and topic publish conditions as one value. Each setter
 * returns the same instance, so a filled object can be built in a single chained expression;
 * fields left unset stay null.
 */
package com.adobe.aem.guides.article.publish.xf.dto;

import com.adobe.guides.dto.PublishConditionsDto;

public class XfDetailsDto {
    private String title;
    private String template;
    private PublishConditionsDto guidesTopicPublishConditions;

    public String getTitle() {
        return title;
    }

    public XfDetailsDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public XfDetailsDto setTemplate(String template) {
        this.template = template;
        return this;
    }

    public PublishConditionsDto getGuidesTopicPublishConditions() {
        return guidesTopicPublishConditions;
    }

    public XfDetailsDto setGuidesTopicPublishConditions(PublishConditionsDto guidesTopicPublishConditions) {
        this.guidesTopicPublishConditions = guidesTopicPublishConditions;
        return this;
    }
}
