/*
 * One version entry for a review: a path, a version string, a review flag that defaults to false
 * and a reviewer list, each set through chained setters.
 */
package com.adobe.fmdita.rest.dto;

import java.util.List;

public class VersionDto {

  private String path;
  private String version;
  private boolean review;
  private List<String> reviewers;

  public String getPath() {
    return path;
  }

  public VersionDto setPath(String path) {
    this.path = path;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public VersionDto setVersion(String version) {
    this.version = version;
    return this;
  }

  public boolean isReview() {
    return review;
  }

  public VersionDto setReview(boolean review) {
    this.review = review;
    return this;
  }

  public List<String> getReviewers() {
    return reviewers;
  }

  /**
   * Stores the given list reference without copying.
   */
  public VersionDto setReviewers(List<String> reviewers) {
    this.reviewers = reviewers;
    return this;
  }

}
