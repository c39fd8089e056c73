/*
 * Creates ApiStatus objects from the servlet status constants, so callers write no raw codes. Each
 * call returns a new status whose time is left for the caller to set.
 */
package com.adobe.dxml.common.status;

import javax.servlet.http.HttpServletResponse;

/**
 * Builds the status part of API responses for the HTTP codes the APIs answer with.
 */
public final class StatusUtils {

    private static final String OK = "OK";

    /**
     * Only static factories are offered, so no instances are made.
     */
    private StatusUtils() {
    }

    /**
     * Uses the message OK for a success that needs no text of its own.
     */
    public static ApiStatus getStatus200() {
        return getStatus200(OK);
    }

    public static ApiStatus getStatus200(final String message) {
        return new ApiStatus(HttpServletResponse.SC_OK, message);
    }

    public static ApiStatus getStatus201(final String message) {
        return new ApiStatus(HttpServletResponse.SC_CREATED, message);
    }

    public static ApiStatus getStatus412(final String message) {
        return new ApiStatus(HttpServletResponse.SC_PRECONDITION_FAILED, message);
    }

    public static ApiStatus getStatus500(final String message) {
        return new ApiStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }
}
