/*
 * Read-only pair of a language code and its display label, set by the constructor.
 */
package com.adobe.fmdita.xmltranslation.dto.response;

public class SupportedLanguageDto {

    private String langCode;
    private String label;

    public SupportedLanguageDto(String langCode, String label) {
        this.langCode = langCode;
        this.label = label;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getLabel() {
        return label;
    }
}
