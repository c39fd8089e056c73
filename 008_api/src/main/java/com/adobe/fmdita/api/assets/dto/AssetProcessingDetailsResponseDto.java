/*
 * Carries the state of one asset processing job back to API callers. It is either copied from the
 * service's AssetProcessingDetailsResponse or filled through setters that each return this for
 * chaining.
 */
package com.adobe.fmdita.api.assets.dto;

import com.adobe.guides.assets.dto.AssetProcessingDetailsResponse;

import java.util.List;

public class AssetProcessingDetailsResponseDto {
    private String processingId;
    private String path;
    private List<String> excludedPaths;
    private String status;
    /**
     * This is a primitive int, so it reads 0 when unset, while the two boxed Long timestamps read
     * null.
     */
    private int triggeredCount;
    private Long startedAt;
    private Long completedAt;

    public AssetProcessingDetailsResponseDto() {
    }

    /**
     * A null source returns early and leaves every field at its default: null strings and list, 0
     * for triggeredCount and null timestamps. This is the DTO getAssetProcessingStatus returns
     * when the service gives null.
     */
    public AssetProcessingDetailsResponseDto(AssetProcessingDetailsResponse assetProcessingData) {
        if (assetProcessingData == null){
            return;
        }
        processingId = assetProcessingData.getProcessingId();
        path = assetProcessingData.getPath();
        excludedPaths = assetProcessingData.getExcludedPaths();
        // The status is stored as the string form of the source's status object, so callers
        // receive text instead of the service type.
        status = assetProcessingData.getStatus().toString();
        triggeredCount = assetProcessingData.getTriggeredCount();
        startedAt = assetProcessingData.getStartedAt();
        completedAt = assetProcessingData.getCompletedAt();
    }

    public String getProcessingId() {
        return processingId;
    }

    /**
     * Setters return this so calls chain, as in new
     * AssetProcessingDetailsResponseDto().setPath(p).setStatus(s).
     */
    public AssetProcessingDetailsResponseDto setProcessingId(String processingId) {
        this.processingId = processingId;
        return this;
    }

    public String getPath() {
        return path;
    }

    public AssetProcessingDetailsResponseDto setPath(String path) {
        this.path = path;
        return this;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public AssetProcessingDetailsResponseDto setExcludedPaths(List<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public AssetProcessingDetailsResponseDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public Long getStartedAt() {
        return startedAt;
    }

    public AssetProcessingDetailsResponseDto setStartedAt(Long startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    public Long getCompletedAt() {
        return completedAt;
    }

    public AssetProcessingDetailsResponseDto setCompletedAt(Long completedAt) {
        this.completedAt = completedAt;
        return this;
    }

    public int getTriggeredCount() {
        return triggeredCount;
    }

    public AssetProcessingDetailsResponseDto setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
        return this;
    }
}
