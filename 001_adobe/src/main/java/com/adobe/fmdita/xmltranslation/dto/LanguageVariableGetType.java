/*
 * The three ways of getting language variables, each tied to a lowercase string used by toString
 * and fromValue.
 */
package com.adobe.fmdita.xmltranslation.dto;

public enum LanguageVariableGetType {
    MERGED("merged"),
    SYSTEM("system"),
    CUSTOM("custom");

    private String value;

    LanguageVariableGetType(String s) {
        this.value = s;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    /**
     * Exact, case-sensitive match on the string value, so "Merged" finds nothing; unknown or null
     * text returns null instead of throwing.
     */
    public static LanguageVariableGetType fromValue(String text) {
        for (LanguageVariableGetType b : LanguageVariableGetType.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
