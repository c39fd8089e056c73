// Stand-in for a host API (crypto API: failure to encrypt or decrypt), written from this project's callers.
package com.adobe.granite.crypto;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
