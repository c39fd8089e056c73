package com.adobe.guides.core.exception;

/**
 * Unchecked: a resource at a path was not found. Callers' error text already names the path and
 * the kind of resource, so it alone is the message.
 */
public class DxmlResourceNotFoundException extends RuntimeException {

    /**
     * Null unless the three-argument constructor was used.
     */
    public final String resourcePath;

    public DxmlResourceNotFoundException(String resourcePath, String resourceType, String message) {
        // The resource type is neither kept nor put into the message.
        super(message);
        this.resourcePath = resourcePath;
    }

    public DxmlResourceNotFoundException(String message) {
        super(message);
        this.resourcePath = null;
    }

    public DxmlResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
        this.resourcePath = null;
    }
}
