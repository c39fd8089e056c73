package com.adobe.guides.core.exception;

/**
 * Checked failure to get sign-in (IMS) headers or tokens.
 */
public class ImsException extends Exception {

    /**
     * Takes a message only; the constructor accepts no cause.
     */
    public ImsException(String message) {
        super(message);
    }
}
