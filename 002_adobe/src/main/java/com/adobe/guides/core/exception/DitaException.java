package com.adobe.guides.core.exception;

/**
 * Checked failure while reading or resolving DITA content.
 */
public class DitaException extends Exception {

    /**
     * Takes a message only; the constructor accepts no cause.
     */
    public DitaException(String message) {
        super(message);
    }
}
