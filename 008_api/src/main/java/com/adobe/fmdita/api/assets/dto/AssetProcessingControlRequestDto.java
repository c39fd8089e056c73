/*
 * Carries the id of the processing job to cancel; stopAssetProcessing rejects a null object or a
 * blank id.
 */
package com.adobe.fmdita.api.assets.dto;

public class AssetProcessingControlRequestDto {
    String processingId;

    public String getProcessingId() {
        return processingId;
    }

    public AssetProcessingControlRequestDto setProcessingId(String processingId) {
        this.processingId = processingId;
        return this;
    }
}
