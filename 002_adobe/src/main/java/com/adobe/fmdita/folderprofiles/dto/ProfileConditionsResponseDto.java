/*
 * Holds a list of conditional attributes together with a flag. Both are set once in the
 * constructor, and only the list has a getter. The list is kept by reference, not copied.
 */
package com.adobe.fmdita.folderprofiles.dto;

import com.adobe.fmdita.profiles.conditionalattributes.Attribute;

import java.util.List;

public class ProfileConditionsResponseDto {
    private final boolean more;
    private final List<Attribute> conditionsList;

    public ProfileConditionsResponseDto(boolean more, List<Attribute> conditionsList) {
        this.more = more;
        this.conditionsList = conditionsList;
    }

    public List<Attribute> getConditionsList() {
        return conditionsList;
    }
}
