/*
 * Holds a path and a language set once in the constructor; the class has no setters.
 */
package com.adobe.guides.translation.dto.response;

public class LanguageCopyResponseDto {
    String path;
    String language;
    public LanguageCopyResponseDto(String path, String language) {
       this.path = path;
       this.language = language;
    }

    public String getPath() {
        return path;
    }

    public String getLanguage() {
        return language;
    }

}
