package com.adobe.guides.core.exception;

/**
 * Unchecked failure of a guides operation, with a message and optionally its cause.
 */
public class GuidesException extends RuntimeException {

    public GuidesException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace prints below this one.
     */
    public GuidesException(String message, Throwable cause) {
        super(message, cause);
    }
}
