package com.adobe.guides.core.exception;

/**
 * Unchecked: the called operation is refused.
 */
public class MethodNotAllowedException extends RuntimeException {

    /**
     * Takes a message only; the constructor accepts no cause.
     */
    public MethodNotAllowedException(String message) {
        super(message);
    }
}
