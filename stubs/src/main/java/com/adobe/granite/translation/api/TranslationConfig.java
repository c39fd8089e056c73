// Stand-in for a host API (translation API: translation settings), written from this project's callers.
package com.adobe.granite.translation.api;

public interface TranslationConfig {
}
