package com.adobe.guides.core.exception;

/**
 * Checked: a language group is missing, incomplete or has unsupported codes.
 */
public class InvalidLanguageGroupException extends Exception {

    /**
     * Takes a message only; the constructor accepts no cause.
     */
    public InvalidLanguageGroupException(String message) {
        super(message);
    }
}
