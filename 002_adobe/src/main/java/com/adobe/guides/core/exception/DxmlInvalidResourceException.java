package com.adobe.guides.core.exception;

/**
 * Checked: a requested resource or request input is not valid.
 */
public class DxmlInvalidResourceException extends Exception {

    public DxmlInvalidResourceException(String message) {
        super(message);
    }
}
