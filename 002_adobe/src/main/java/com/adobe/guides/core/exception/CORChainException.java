package com.adobe.guides.core.exception;

/**
 * Checked failure of a chain of responsibility run.
 */
public class CORChainException extends Exception {

    /**
     * Keeps the cause, so its stack trace prints below this one.
     */
    public CORChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
