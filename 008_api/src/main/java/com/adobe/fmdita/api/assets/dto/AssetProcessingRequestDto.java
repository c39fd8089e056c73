/*
 * Holds the root path to process and the paths to skip, and checks them in sanitiseRequest before
 * AssetUtils starts processing.
 */
package com.adobe.fmdita.api.assets.dto;

import com.adobe.fmdita.api.exception.GuidesApiException;

import java.util.List;

public class AssetProcessingRequestDto {
    private String path;
    private List<String> excludedPaths;

    public String getPath() {
        return path;
    }

    public AssetProcessingRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public AssetProcessingRequestDto setExcludedPaths(List<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
        return this;
    }

    /**
     * Rejects a null or empty path and any exclusion list that contains exactly that path. For
     * example, path "/a" with exclusions ["/a/b"] passes, but ["/a"] fails. A null exclusion list
     * is allowed.
     */
    public void sanitiseRequest() throws GuidesApiException {
        if (path == null || path.isEmpty()) {
            throw new GuidesApiException("Path cannot be empty");
        }
        if (excludedPaths != null && excludedPaths.contains(path)) {
            throw new GuidesApiException("Excluded path cannot be part of processing path");
        }
    }
}
