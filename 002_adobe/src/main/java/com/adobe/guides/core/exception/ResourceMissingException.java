package com.adobe.guides.core.exception;

/**
 * Checked: a resource, or a property/setting it needs, is missing. The missing key (e.g.
 * "cq:conf") comes first; given alone it is also the message.
 */
public class ResourceMissingException extends Exception {

    /**
     * Kept apart from the message, so a custom message still leaves the key readable.
     */
    private final String missingKey;

    public ResourceMissingException(String missingKey) {
        this(missingKey, missingKey);
    }

    public ResourceMissingException(String missingKey, String message) {
        super(message);
        this.missingKey = missingKey;
    }

    public String getMissingKey() {
        return missingKey;
    }
}
