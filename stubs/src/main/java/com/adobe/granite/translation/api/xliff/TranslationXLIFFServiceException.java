// Stand-in for a host API (translation API: XLIFF failure), written from this project's callers.
package com.adobe.granite.translation.api.xliff;

public class TranslationXLIFFServiceException extends Exception {

    public enum ErrorCode {
        GENERAL_EXCEPTION
    }

    public TranslationXLIFFServiceException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
    }
}
