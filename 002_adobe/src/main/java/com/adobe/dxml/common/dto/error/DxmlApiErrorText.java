package com.adobe.dxml.common.dto.error;

/**
 * DxmlApiErrorText class specifies an error DTO for plain text responses: toString gives the
 * message alone.
 *
 */
public class DxmlApiErrorText extends DxmlApiError {

    public DxmlApiErrorText(final DxmlErrorCodes errorCode, final String errorMessage) {
        super(errorCode, errorMessage);
    }

    @Override
    public String toString() {
        // A null message gives the text "null", and no JSON is produced.
        return String.valueOf(errorMessage);
    }
}
