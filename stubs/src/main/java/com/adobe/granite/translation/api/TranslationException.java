// Stand-in for a host API (translation API: translation failure), written from this project's callers.
package com.adobe.granite.translation.api;

public class TranslationException extends Exception {

    public TranslationException(String message) {
        super(message);
    }

    public TranslationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TranslationException(Throwable cause) {
        super(cause);
    }
}
