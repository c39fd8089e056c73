/*
 * Unchecked exception that can carry an ApiResponse along with its message and cause, for callers
 * that need the response.
 */
package com.adobe.guides.utils.core.exception;

import com.adobe.dxml.common.response.ApiResponse;

public class DoxApiException extends RuntimeException {
    private ApiResponse apiResponse;

    public DoxApiException(String message) {
        super(message);
    }

    public DoxApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public DoxApiException(ApiResponse apiResponse, String message, Throwable cause) {
        super(message, cause);
        this.apiResponse = apiResponse;
    }

    /**
     *
     * @return apiResponse
     */
    public ApiResponse getApiResponse() {
        // Null unless the three-argument constructor was used.
        return apiResponse;
    }
}
