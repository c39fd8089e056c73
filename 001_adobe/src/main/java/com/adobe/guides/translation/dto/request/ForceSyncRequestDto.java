/*
 * Carries a list of translation references; setReferences returns this so setter calls can be
 * chained.
 */
package com.adobe.guides.translation.dto.request;

import java.util.List;

public class ForceSyncRequestDto {

    List<TranslationReferenceDto> references;

    public List<TranslationReferenceDto> getReferences() {
        return references;
    }

    public ForceSyncRequestDto setReferences(List<TranslationReferenceDto> references) {
        this.references = references;
        return this;
    }
}
