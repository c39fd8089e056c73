package com.adobe.fmdita.xmltranslation.dto;

import java.util.Map;

/**
 * All language variables of the system: language code to variable name to value.
 */
public class LanguageVariablesDumpDto {

    /**
     * Language code to variable name to value; null until setVariables is called.
     */
    private Map<String, Map<String, String>> variables;

    public Map<String, Map<String, String>> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Map<String, String>> variables) {
        this.variables = variables;
    }
}
