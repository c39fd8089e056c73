/*
 * Returns the id of a started asset processing job; AssetUtils creates it empty and sets the id
 * through the chaining setter.
 */
package com.adobe.fmdita.api.assets.dto;

public class AssetProcessingResponseDto {
    private String processingId;

    public AssetProcessingResponseDto() {
    }

    public AssetProcessingResponseDto(String processingId) {
        this.processingId = processingId;
    }

    public String getProcessingId() {
        return processingId;
    }

    public AssetProcessingResponseDto setProcessingId(String processingId) {
        this.processingId = processingId;
        return this;
    }
}
