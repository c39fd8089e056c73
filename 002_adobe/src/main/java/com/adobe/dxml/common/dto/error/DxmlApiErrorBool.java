package com.adobe.dxml.common.dto.error;

/**
 * DxmlApiErrorBool class specifies an error DTO which carries a boolean answer in place of a
 * message.
 *
 */
public class DxmlApiErrorBool extends DxmlApiError {

    protected final boolean responseFlag;

    public DxmlApiErrorBool(final DxmlErrorCodes errorCode, final boolean responseFlag) {
        // The flag is also sent as the text "true" or "false" in errorMessage.
        super(errorCode, String.valueOf(responseFlag));
        this.responseFlag = responseFlag;
    }

    public boolean getResponseFlag() {
        return responseFlag;
    }
}
