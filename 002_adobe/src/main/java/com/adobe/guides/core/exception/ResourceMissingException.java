package com.adobe.guides.core.exception;

/**
 * Checked: a resource, or a property/setting it needs, is missing. The missing key (e.g.
 * "cq:conf") is null when not given.
 */
public class ResourceMissingException extends Exception {

    private final String missingKey;

    public ResourceMissingException(String message) {
        this(message, null);
    }

    public ResourceMissingException(String message, String missingKey) {
        super(message);
        this.missingKey = missingKey;
    }

    public String getMissingKey() {
        return missingKey;
    }
}
