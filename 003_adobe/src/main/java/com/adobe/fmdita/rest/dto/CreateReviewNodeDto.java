/*
 * Mutable request body for creating a review, carrying every value as a string. Jackson binds it
 * through the annotated constructor, which fails when taskDueDate, contentPath or assignee is
 * missing and leaves any other absent property null. The no-argument constructor gives an all-null
 * instance that callers fill with the chained setters, each of which returns this. Two fields are
 * bound from snake_case JSON names, root_map_path and review_version, while the rest use their
 * field names. No getter or setter converts or checks a value, so flags such as
 * sendEmailNotification and allowAllReviewers stay as raw text, not booleans.
 */
package com.adobe.fmdita.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateReviewNodeDto {
    private String title;
    private String projectPath;
    private String description;
    private String taskDueDate;
    private String pathbrowser;

    /**
     * Bound from root_map_path in JSON, not rootMapPath; the constructor parameter carries the
     * same name, so both binding routes agree.
     */
    @JsonProperty("root_map_path")
    private String rootMapPath;

    private String operation;
    private String charset;
    private String taskTypeName;
    private String contentPath;
    private String versionTime;
    /**
     * Held as text rather than a boolean; no method here converts it.
     */
    private String sendEmailNotification;

    /**
     * Versions and the map hierarchy arrive as single strings; any structure inside them is not
     * parsed in this class.
     */
    private String versions;
    private String ditamapHierarchy;

    private String assignee;
    private String ditavalFiles;
    /**
     * Text, like sendEmailNotification, whereas ReviewDataDto keeps a field of this name as a
     * boolean.
     */
    private String allowAllReviewers;

    /**
     * Bound from review_version in JSON, matching the constructor parameter name.
     */
    @JsonProperty("review_version")
    private String reviewVersion;

    private String reviewType;
    private String rId;

    /**
     * Leaves every field null, including the three the JSON creator requires; nothing on this path
     * enforces them, so callers set them through the setters.
     */
    public CreateReviewNodeDto() {
    }

    /**
     * Stores all twenty values unchanged; apart from the three required properties, any absent
     * property binds as null, and no parameter is checked for emptiness.
     */
    @JsonCreator
    public CreateReviewNodeDto(@JsonProperty("title") String title,
                               @JsonProperty("projectPath") String projectPath,
                               @JsonProperty("description") String description,
                               @JsonProperty(value = "taskDueDate", required = true) String taskDueDate,
                               @JsonProperty("pathbrowser") String pathbrowser,
                               @JsonProperty("root_map_path") String rootMapPath,
                               @JsonProperty("operation") String operation,
                               @JsonProperty("charset") String charset,
                               @JsonProperty("taskTypeName") String taskTypeName,
                               @JsonProperty(value = "contentPath", required = true) String contentPath,
                               @JsonProperty("versionTime") String versionTime,
                               @JsonProperty("sendEmailNotification") String sendEmailNotification,
                               @JsonProperty("versions") String versions,
                               @JsonProperty("ditamapHierarchy") String ditamapHierarchy,
                               @JsonProperty(value = "assignee", required = true) String assignee,
                               @JsonProperty("ditavalFiles") String ditavalFiles,
                               @JsonProperty("allowAllReviewers") String allowAllReviewers,
                               @JsonProperty("review_version") String reviewVersion,
                               @JsonProperty("reviewType") String reviewType,
                               @JsonProperty("rId") String rId) {
        this.title = title;
        this.projectPath = projectPath;
        this.description = description;
        this.taskDueDate = taskDueDate;
        this.pathbrowser = pathbrowser;
        this.rootMapPath = rootMapPath;
        this.operation = operation;
        this.charset = charset;
        this.taskTypeName = taskTypeName;
        this.contentPath = contentPath;
        this.versionTime = versionTime;
        this.sendEmailNotification = sendEmailNotification;
        this.versions = versions;
        this.ditamapHierarchy = ditamapHierarchy;
        this.assignee = assignee;
        this.ditavalFiles = ditavalFiles;
        this.allowAllReviewers = allowAllReviewers;
        this.reviewVersion = reviewVersion;
        this.reviewType = reviewType;
        this.rId = rId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each setter returns this, so calls chain, for example new
     * CreateReviewNodeDto().setTitle(t).setAssignee(a).setContentPath(p).
     */
    public CreateReviewNodeDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public CreateReviewNodeDto setProjectPath(String projectPath) {
        this.projectPath = projectPath;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateReviewNodeDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTaskDueDate() {
        return taskDueDate;
    }

    public CreateReviewNodeDto setTaskDueDate(String taskDueDate) {
        this.taskDueDate = taskDueDate;
        return this;
    }

    public String getPathbrowser() {
        return pathbrowser;
    }

    public CreateReviewNodeDto setPathbrowser(String pathbrowser) {
        this.pathbrowser = pathbrowser;
        return this;
    }

    public String getRootMapPath() {
        return rootMapPath;
    }

    /**
     * Sets the value that JSON names root_map_path.
     */
    public CreateReviewNodeDto setRootMapPath(String rootMapPath) {
        this.rootMapPath = rootMapPath;
        return this;
    }

    public String getAllowAllReviewers() {
        return allowAllReviewers;
    }

    public CreateReviewNodeDto setAllowAllReviewers(String allowAllReviewers) {
        this.allowAllReviewers = allowAllReviewers;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public CreateReviewNodeDto setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getCharset() {
        return charset;
    }

    public CreateReviewNodeDto setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public String getTaskTypeName() {
        return taskTypeName;
    }

    public CreateReviewNodeDto setTaskTypeName(String taskTypeName) {
        this.taskTypeName = taskTypeName;
        return this;
    }

    public String getContentPath() {
        return contentPath;
    }

    public CreateReviewNodeDto setContentPath(String contentPath) {
        this.contentPath = contentPath;
        return this;
    }

    public String getVersionTime() {
        return versionTime;
    }

    public CreateReviewNodeDto setVersionTime(String versionTime) {
        this.versionTime = versionTime;
        return this;
    }

    public String getSendEmailNotification() {
        return sendEmailNotification;
    }

    public CreateReviewNodeDto setSendEmailNotification(String sendEmailNotification) {
        this.sendEmailNotification = sendEmailNotification;
        return this;
    }

    public String getVersions() {
        return versions;
    }

    public CreateReviewNodeDto setVersions(String versions) {
        this.versions = versions;
        return this;
    }

    public String getDitamapHierarchy() {
        return ditamapHierarchy;
    }

    public CreateReviewNodeDto setDitamapHierarchy(String ditamapHierarchy) {
        this.ditamapHierarchy = ditamapHierarchy;
        return this;
    }

    public String getAssignee() {
        return assignee;
    }

    public CreateReviewNodeDto setAssignee(String assignee) {
        this.assignee = assignee;
        return this;
    }

    public String getDitavalFiles() {
        return ditavalFiles;
    }

    public CreateReviewNodeDto setDitavalFiles(String ditavalFiles) {
        this.ditavalFiles = ditavalFiles;
        return this;
    }

    public String getReviewVersion() {
        return reviewVersion;
    }

    /**
     * Sets the value that JSON names review_version.
     */
    public CreateReviewNodeDto setReviewVersion(String reviewVersion) {
        this.reviewVersion = reviewVersion;
        return this;
    }

    public String getReviewType() {
        return reviewType;
    }

    public CreateReviewNodeDto setReviewType(String reviewType) {
        this.reviewType = reviewType;
        return this;
    }

    public String getRId() {
        return rId;
    }

    public CreateReviewNodeDto setRId(String rId) {
        this.rId = rId;
        return this;
    }
}
