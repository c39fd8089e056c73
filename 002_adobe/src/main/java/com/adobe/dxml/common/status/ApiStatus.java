package com.adobe.dxml.common.status;

/**
 * Status part of an API response: HTTP status code, message and the time taken in milliseconds.
 */
public class ApiStatus {

    private final int status;

    private final String message;

    /**
     * The only mutable field; it stays 0 until setTime is called.
     */
    private long time;

    public ApiStatus(final int status, final String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setTime(final long time) {
        this.time = time;
    }
}
