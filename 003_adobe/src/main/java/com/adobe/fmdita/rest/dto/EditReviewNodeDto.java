/*
 * Request to edit an existing review, carrying an optional task id, a required review id and a
 * nested ReviewDataDto.
 */
package com.adobe.fmdita.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EditReviewNodeDto {
    private String taskId;
    private String reviewId;
  private ReviewDataDto reviewData;

    /**
     * The no-argument route leaves all three fields null and skips the required checks of the JSON
     * creator; setters return this for chaining.
     */
    public EditReviewNodeDto() {
    }

    /**
     * Binding fails when reviewId or reviewData is absent; taskId may be missing and then stays
     * null.
     */
    @JsonCreator
    public EditReviewNodeDto(@JsonProperty("taskId") String taskId, @JsonProperty(value = "reviewId", required = true) String reviewId, @JsonProperty(value = "reviewData", required = true) ReviewDataDto reviewData) {
        this.taskId = taskId;
      this.reviewId = reviewId;
      this.reviewData = reviewData;
    }

    public String getTaskId() {
        return taskId;
    }

  public String getReviewId() {
    return reviewId;
  }

  public ReviewDataDto getReviewData() {
    return reviewData;
  }

  public EditReviewNodeDto setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

  public EditReviewNodeDto setReviewId(String reviewId) {
    this.reviewId = reviewId;
    return this;
  }

  public EditReviewNodeDto setReviewData(ReviewDataDto reviewData ) {
    this.reviewData = reviewData;
    return this;
  }
}
