// Stand-in for a host API (crypto API: encryption service), written from this project's callers.
package com.adobe.granite.crypto;

public interface CryptoSupport {
}
