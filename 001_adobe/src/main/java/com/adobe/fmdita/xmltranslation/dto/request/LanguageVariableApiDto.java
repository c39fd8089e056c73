/*
 * Request body with lists of language variables keyed by string, plus a list of languages to
 * delete.
 */
package com.adobe.fmdita.xmltranslation.dto.request;

import com.adobe.fmdita.xmltranslation.dto.LanguageVariable;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;

import java.util.List;
import java.util.Map;

public class LanguageVariableApiDto {

    private Map<String, List<LanguageVariable>> variables;
    private List<String> deleteLanguages;

    public Map<String, List<LanguageVariable>> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, List<LanguageVariable>> variables) {
        this.variables = variables;
    }

    public List<String> getDeleteLanguages() {
        return deleteLanguages;
    }

    public void setDeleteLanguages(List<String> deleteLanguages) {
        this.deleteLanguages = deleteLanguages;
    }

    /**
     * The body is empty, so the declared exception is never thrown and any content passes.
     */
    public void validate() throws DxmlInvalidResourceException {
    }
}
