package com.adobe.guides.assets.service;

import com.adobe.guides.assets.dto.AssetProcessingDetailsResponse;

import java.util.List;

import javax.jcr.Session;

/**
 * Processes the assets under a path as a run that can be followed and cancelled by its id.
 */
public interface AssetProcessingService {

    /**
     * Returns the id by which getProcessingStatus and cancelProcessing find the run.
     */
    String processAssets(String path, List<String> excludedPaths, boolean clearJcr);

    AssetProcessingDetailsResponse getProcessingStatus(Session session, String processingId);

    void cancelProcessing(String processingId);
}
