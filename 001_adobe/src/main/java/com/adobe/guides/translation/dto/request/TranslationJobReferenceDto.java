/*
 * Wraps a list of child-page references; the list is stored and returned as given, with no copy.
 */
package com.adobe.guides.translation.dto.request;

import java.util.List;

public class TranslationJobReferenceDto {
    List<TranslationChildPageReferenceDto> references;

    public List<TranslationChildPageReferenceDto> getReferences() {
        return references;
    }

    public void setReferences(List<TranslationChildPageReferenceDto> references) {
        this.references = references;
    }
}
