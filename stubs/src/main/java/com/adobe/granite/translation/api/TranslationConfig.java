// Stand-in for a host API (translation API: translation settings), written from this project's callers.
package com.adobe.granite.translation.api;

import java.util.Map;

public interface TranslationConfig {

    /** Language code to language name, for every language the host can translate to. */
    Map<String, String> getLanguages() throws TranslationException;
}
