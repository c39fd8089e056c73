/*
 * Application exception that may carry a DxmlApiError. Only the constructor taking a DxmlApiError
 * sets it, so getDxmlApiError returns null when either of the other constructors is used.
 */
package com.adobe.fmdita.xmltranslation.exception;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.guides.core.exception.ApplicationException;

public class TranslationForceSyncException extends ApplicationException {

    private DxmlApiError dxmlApiError;

    public TranslationForceSyncException(String message) {
        super(message);
    }

    public TranslationForceSyncException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public TranslationForceSyncException(String message, DxmlApiError dxmlApiError) {
        super(message);
        this.dxmlApiError = dxmlApiError;
    }

    public DxmlApiError getDxmlApiError() {
        return dxmlApiError;
    }
}
