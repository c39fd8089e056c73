// Stand-in for a host API (translation API: XLIFF import and export), written from this project's callers.
package com.adobe.granite.translation.api.xliff;

public interface TranslationXLIFFService {
}
