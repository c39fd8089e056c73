/*
 * Checked exception for the API layer; it can carry a message, a wrapped cause, or both.
 */
package com.adobe.fmdita.api.exception;

public class GuidesApiException extends Exception {

    public GuidesApiException(String message) {
        super(message);
    }

    public GuidesApiException(Throwable cause) {
        super(cause);
    }

    public GuidesApiException(String s, Throwable throwable) {
        super(s, throwable);

    }

}
