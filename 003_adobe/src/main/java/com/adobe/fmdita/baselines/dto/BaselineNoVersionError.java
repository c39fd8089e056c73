package com.adobe.fmdita.baselines.dto;

/**
 * Error body when a baseline can't be made because a file has no version yet.
 */
public class BaselineNoVersionError {
    private final String path;
    private final String message;

    public BaselineNoVersionError(String path) {
        this.path = path;
        // For example, "/a/t.dita" gives "No version exists for /a/t.dita".
        this.message = "No version exists for " + path;
    }
}
