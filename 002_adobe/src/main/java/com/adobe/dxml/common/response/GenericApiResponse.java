package com.adobe.dxml.common.response;

import com.adobe.dxml.common.status.ApiStatus;

/**
 * API response with a status and no data.
 */
public class GenericApiResponse extends ApiResponse {

    /**
     * The status is the whole response; a null status is stored as is.
     */
    public GenericApiResponse(final ApiStatus status) {
        setStatus(status);
    }
}
