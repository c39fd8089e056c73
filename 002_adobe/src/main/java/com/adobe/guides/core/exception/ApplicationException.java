package com.adobe.guides.core.exception;

/**
 * Checked failure of an application operation, with a message and optionally its cause.
 */
public class ApplicationException extends Exception {

    public ApplicationException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace prints below this one.
     */
    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
