/*
 * Carries only a message; no constructor takes a cause.
 */
package com.adobe.guides.core.exception;

/**
 * Unchecked: content failed validation.
 */
public class ContentException extends RuntimeException {

    public ContentException(String message) {
        super(message);
    }
}
