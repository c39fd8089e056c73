package com.adobe.guides.core.exception;

/**
 * Unchecked, thrown when a running job was asked to cancel.
 */
public class JobCancelledException extends RuntimeException {

    /**
     * Has no message or cause, so getMessage() returns null.
     */
    public JobCancelledException() {
        super();
    }
}
