package com.adobe.guides.assets.dto;

import java.util.List;

/**
 * A request to process the assets under a path, less the excluded paths.
 */
public class AssetProcessingRequest {
    /**
     * All fields are final and set once. The list is kept as given, not copied.
     */
    private final String path;
    private final List<String> excludedPaths;
    private final boolean clearJcr;

    public AssetProcessingRequest(String path, List<String> excludedPaths, boolean clearJcr) {
        this.path = path;
        this.excludedPaths = excludedPaths;
        this.clearJcr = clearJcr;
    }

    public String getPath() {
        return path;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public boolean isClearJcr() {
        return clearJcr;
    }
}
