/*
 * A read-only snapshot of one processing run, filled only through the constructor; with no
 * setters, every value is fixed once built.
 */
package com.adobe.guides.assets.dto;

import java.util.List;

/**
 * The state of one asset processing run.
 */
public class AssetProcessingDetailsResponse {
    private String processingId;
    private String path;
    private List<String> excludedPaths;
    private String status;
    private int triggeredCount;
    /**
     * These are boxed, so startedAt and completedAt may be null, unlike triggeredCount, which is a
     * plain int.
     */
    private Long startedAt;
    private Long completedAt;

    public AssetProcessingDetailsResponse(String processingId, String path, List<String> excludedPaths, String status,
            int triggeredCount, Long startedAt, Long completedAt) {
        this.processingId = processingId;
        this.path = path;
        // The list is kept as passed rather than copied, so the caller's changes show through
        // getExcludedPaths.
        this.excludedPaths = excludedPaths;
        this.status = status;
        this.triggeredCount = triggeredCount;
        this.startedAt = startedAt;
        this.completedAt = completedAt;
    }

    public String getProcessingId() {
        return processingId;
    }

    public String getPath() {
        return path;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public String getStatus() {
        return status;
    }

    public int getTriggeredCount() {
        return triggeredCount;
    }

    public Long getStartedAt() {
        return startedAt;
    }

    public Long getCompletedAt() {
        return completedAt;
    }
}
