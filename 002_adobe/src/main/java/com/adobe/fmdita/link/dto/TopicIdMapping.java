/*
 * Pairs a source topic id with a target topic id. It can be built with both ids at once, or empty
 * and then filled through chaining setters that return this.
 */
package com.adobe.fmdita.link.dto;

public class TopicIdMapping {
    private String sourceTopicId;
    private String targetTopicId;

    public TopicIdMapping(String sourceTopicId,String targetTopicId){
        this.sourceTopicId=sourceTopicId;
        this.targetTopicId=targetTopicId;
    }

    /**
     * Leaves both ids null until the setters run.
     */
    public TopicIdMapping(){

    }

    public String getSourceTopicId() {
        return sourceTopicId;
    }

    public TopicIdMapping setSourceTopicId(String sourceTopicId) {
        this.sourceTopicId = sourceTopicId;
        return this;
    }

    public String getTargetTopicId() {
        return targetTopicId;
    }

    public TopicIdMapping setTargetTopicId(String targetTopicId) {
        this.targetTopicId = targetTopicId;
        return this;
    }
}
