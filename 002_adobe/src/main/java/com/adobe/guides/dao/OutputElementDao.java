/*
 * Describes one published output element: its reference path, publish time, topic publish
 * conditions and a mapping name. Setters return the same object so values can be chained.
 */
package com.adobe.guides.dao;

import com.adobe.guides.dto.PublishConditionsDto;

public class OutputElementDao {

    private String referencePath;
    /**
     * Boxed, so null means no time was set.
     */
    private Long publishTime;
    private PublishConditionsDto guidesTopicPublishConditions;
    private String mappingName;

    public String getReferencePath() {
        return referencePath;
    }

    public OutputElementDao setReferencePath(String referencePath) {
        this.referencePath = referencePath;
        return this;
    }

    public Long getPublishTime() {
        return publishTime;
    }

    public OutputElementDao setPublishTime(Long publishTime) {
        this.publishTime = publishTime;
        return this;
    }

    public PublishConditionsDto getGuidesTopicPublishConditions() {
        return guidesTopicPublishConditions;
    }

    public OutputElementDao setGuidesTopicPublishConditions(PublishConditionsDto guidesTopicPublishConditions) {
        this.guidesTopicPublishConditions = guidesTopicPublishConditions;
        return this;
    }

    /**
     * Exposes the mappingName field under the folder-profile mapping name, and the accessor and
     * field names differ on purpose.
     */
    public String getFolderProfileMappingName() {
        return mappingName;
    }

    public OutputElementDao setFolderProfileMappingName(String mappingName) {
        this.mappingName = mappingName;
        return this;
    }

}
