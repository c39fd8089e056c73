// Stand-in for a host API (translation API: XLIFF failure), written from this project's callers.
package com.adobe.granite.translation.api.xliff;

public class TranslationXLIFFServiceException extends Exception {

    public TranslationXLIFFServiceException(String message) {
        super(message);
    }

    public TranslationXLIFFServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TranslationXLIFFServiceException(Throwable cause) {
        super(cause);
    }
}
