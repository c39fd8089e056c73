package com.adobe.dxml.common.dto.error;

import java.util.List;

/**
 * DxmlDataApiError class specifies a custom error DTO which also holds a list of strings.
 *
 */
public class DxmlDataApiError extends DxmlApiError {

    /**
     * Stored as given, so the caller's list and this error share any later changes, and null is
     * kept as null.
     */
    protected final List<String> data;

    public DxmlDataApiError(final DxmlErrorCodes errorCode, final String errorMessage, final List<String> data) {
        super(errorCode, errorMessage);
        this.data = data;
    }

    public List<String> getData() {
        return data;
    }
}
