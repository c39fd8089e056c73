package com.adobe.dxml.dto;

/**
 * One baseline of a map as listed: name and title, with its state, the error code of a failed
 * job, the creation criteria when asked for, and whether it is dynamic.
 */
public class BaselineListInfoDto {

    private String name;

    private String title;

    private String status;

    /**
     * Holds the error code only when the job failed, and stays null otherwise.
     */
    private String message;

    /**
     * Null unless the creation criteria were asked for.
     */
    private BaselineCreationInfoDto creationCriteria;

    /**
     * A primitive, so it reads false until set and is never null.
     */
    private boolean dynamicBaseline;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BaselineCreationInfoDto getCreationCriteria() {
        return creationCriteria;
    }

    public void setCreationCriteria(BaselineCreationInfoDto creationCriteria) {
        this.creationCriteria = creationCriteria;
    }

    public boolean isDynamicBaseline() {
        return dynamicBaseline;
    }

    public void setDynamicBaseline(boolean dynamicBaseline) {
        this.dynamicBaseline = dynamicBaseline;
    }
}
