/*
 * Mutable holder for review details, nested in EditReviewNodeDto, with text values, a list of
 * VersionDto entries and a boolean reviewer flag. It has only the implicit no-argument
 * constructor, so callers fill it field by field, and each setter returns this for chaining.
 */
package com.adobe.fmdita.rest.dto;

import java.util.List;

public class ReviewDataDto {
  private String orgTopics;
  private String assignee;
  private String title;
  private String description;
  private String deadline;
  /**
   * Null until setVersions is called; the setter stores the given list reference without copying
   * it.
   */
  private List<VersionDto> versions;
  private String rootMap;
  /**
   * Primitive, so it is false when never set, unlike CreateReviewNodeDto, which keeps a flag of
   * this name as text.
   */
  private boolean allowAllReviewers;

  public String getOrgTopics() {
    return orgTopics;
  }

  public ReviewDataDto setOrgTopics(String orgTopics) {
    this.orgTopics = orgTopics;
    return this;
  }

  public String getAssignee() {
    return assignee;
  }

  public ReviewDataDto setAssignee(String assignee) {
    this.assignee = assignee;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public ReviewDataDto setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public ReviewDataDto setDescription(String description) {
    this.description = description;
    return this;
  }

  public String getDeadline() {
    return deadline;
  }

  public ReviewDataDto setDeadline(String deadline) {
    this.deadline = deadline;
    return this;
  }

  public List<VersionDto> getVersions() {
    return versions;
  }

  public ReviewDataDto setVersions(List<VersionDto> versions) {
    this.versions = versions;
    return this;
  }

  public String getRootMap() {
    return rootMap;
  }

  public ReviewDataDto setRootMap(String rootMap) {
    this.rootMap = rootMap;
    return this;
  }

  public boolean isAllowAllReviewers() {
    return allowAllReviewers;
  }

  public ReviewDataDto setAllowAllReviewers(boolean allowAllReviewers) {
    this.allowAllReviewers = allowAllReviewers;
    return this;
  }
}
