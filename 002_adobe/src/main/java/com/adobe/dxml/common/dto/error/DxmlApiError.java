package com.adobe.dxml.common.dto.error;

import com.google.gson.Gson;

/**
 * DxmlApiError class specifies the error DTO sent to API clients: the error's message type code
 * and a message. toString gives its JSON form, including any fields of subclasses.
 *
 */
public class DxmlApiError {

    private static final Gson GSON = new Gson();

    protected final String errorCode;

    protected final String errorMessage;

    public DxmlApiError(final DxmlErrorCodes errorCode, final String errorMessage) {
        this.errorCode = errorCode == null ? null : errorCode.toString();
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
