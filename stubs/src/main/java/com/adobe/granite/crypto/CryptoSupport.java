// Stand-in for a host API (crypto API: encryption service), written from this project's callers.
package com.adobe.granite.crypto;

public interface CryptoSupport {

    /** Encrypts plain text into a printable, reversible form. */
    String protect(String plainText) throws CryptoException;

    /** Decrypts what protect gave. */
    String unprotect(String cipherText) throws CryptoException;

    /** HMAC-SHA256 of the text with the instance key. */
    byte[] hmac_sha256(byte[] text) throws CryptoException;
}
