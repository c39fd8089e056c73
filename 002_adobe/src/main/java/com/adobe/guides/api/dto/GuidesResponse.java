/*
 * Holds the outcome of an API call as a status code plus either a success payload or a
 * DxmlApiError. Every constructor is private, so objects come only from the static factories.
 * Callers read the status, then call getResponseBody, which uses the status alone to decide which
 * of the two objects to serialize to JSON.
 */
package com.adobe.guides.api.dto;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import org.apache.http.HttpStatus;

public class GuidesResponse {

    private int status;
    private Object data;

    private DxmlApiError dxmlApiError;

    private GuidesResponse(Object data) {
        this.status = 200;
        this.data = data;
        this.dxmlApiError = null;
    }

    /**
     * Used to send response with 2XX status codes other than 200
     *
     * @param data   - success response
     * @param status
     */
    private GuidesResponse(Object data, int status) {
        this.status = status;
        this.data = data;
        this.dxmlApiError = null;
    }

    private GuidesResponse(DxmlApiError dxmlApiError, int status) {
        this.status = status;
        this.data = null;
        this.dxmlApiError = dxmlApiError;
    }

    public static GuidesResponse success(Object data) {
        return new GuidesResponse(data);
    }

    public static GuidesResponse success(Object data, int status) throws IllegalArgumentException {
        // Both bounds are inclusive: 204 is accepted, while 199 or 300 throws before any object is
        // built.
        if (status <= 299 && status >= 200) {
            return new GuidesResponse(data, status);
        } else {
            throw new IllegalArgumentException("Status code for success should be of format 2XX");
        }
    }

    public static GuidesResponse error(DxmlApiError dxmlApiError, int status) {
        return new GuidesResponse(dxmlApiError, status);
    }


    public int getResponseStatus() {
        return this.status;
    }

    public String getResponseBody() {
        JsonUtils jsonUtils = JsonUtils.getInstance();
        // Only 200, 201 and 202 count as success here. A success built with 204 therefore yields
        // "{}" because its error field is null, and a missing object on either side also gives
        // "{}".
        if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED && status != HttpStatus.SC_ACCEPTED) {
            return dxmlApiError == null ? "{}" : jsonUtils.getJson(dxmlApiError);
        } else {
            return data == null ? "{}" : jsonUtils.getJson(data);
        }
    }

    public DxmlApiError getDxmlApiError() {
        return this.dxmlApiError;
    }
}
