package com.adobe.guides.core.exception;

/**
 * Checked: a requested resource or request input is not valid.
 */
public class DxmlInvalidResourceException extends Exception {

    public DxmlInvalidResourceException(String message) {
        super(message);
    }

    /** A resource of the given type and name that is not valid, and why. */
    public DxmlInvalidResourceException(String resource, String resourceType, String message) {
        // ("a.dita", "Topic", "bad") gives "Topic a.dita: bad"; the type comes first in the text.
        super(resourceType + " " + resource + ": " + message);
    }
}
