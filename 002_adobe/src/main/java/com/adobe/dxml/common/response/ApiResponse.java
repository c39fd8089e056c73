package com.adobe.dxml.common.response;

import com.adobe.dxml.common.status.ApiStatus;

/**
 * Base of the API responses written as JSON: each carries a status; subclasses add their data.
 */
public abstract class ApiResponse {

    /**
     * Null until set; GenericApiResponse sets it in its constructor.
     */
    private ApiStatus status;

    public ApiStatus getStatus() {
        return status;
    }

    public void setStatus(final ApiStatus status) {
        this.status = status;
    }
}
