/*
 * Holds a language code and its display code, set in the constructor and exposed only through
 * getters.
 */
package com.adobe.guides.translation.dto.response;

public class RootLanguageResponseDto {
    String code;
    String displayCode;

    public RootLanguageResponseDto(String code, String displayCode) {
        this.code = code;
        this.displayCode = displayCode;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayCode() {
        return displayCode;
    }
}
