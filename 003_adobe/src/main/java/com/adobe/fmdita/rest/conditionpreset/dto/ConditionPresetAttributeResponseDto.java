/*
 * Immutable response holding a boolean named more and a map from string keys to sets of strings,
 * both fixed at construction.
 */
package com.adobe.fmdita.rest.conditionpreset.dto;

import java.util.HashSet;
import java.util.Map;

public class ConditionPresetAttributeResponseDto {
    private final boolean more;
    private final Map<String, HashSet<String>> attributesMap;

    public ConditionPresetAttributeResponseDto(boolean more, Map<String, HashSet<String>> attributesMap) {
        this.more = more;
        this.attributesMap = attributesMap;
    }
}
