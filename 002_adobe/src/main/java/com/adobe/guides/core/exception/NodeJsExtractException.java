package com.adobe.guides.core.exception;

/**
 * Unchecked failure to extract or prepare the Node.js runtime or its files.
 */
public class NodeJsExtractException extends RuntimeException {

    public NodeJsExtractException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace prints below this one.
     */
    public NodeJsExtractException(String message, Throwable cause) {
        super(message, cause);
    }
}
