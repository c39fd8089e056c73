/*
 * Carries one add-or-modify entry: a required variable set name plus an optional name and value
 * pair. validate decides whether that combination is usable.
 */
package com.adobe.fmdita.variables.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AddModifyVariableRequestDto {
    private String userDefinedVariableSetName;
    private String variableValue;
    private String variableName;

    /**
     * Leaves all three fields null, so validate fails until a set name is set.
     */
    public AddModifyVariableRequestDto() {}
    @JsonCreator
    public AddModifyVariableRequestDto(
            @JsonProperty(value = "userDefinedVariableSetName", required = true) String userDefinedVariableSetName,
            @JsonProperty(value = "variableValue", required = false) String variableValue,
            @JsonProperty(value = "variableName", required = false) String variableName
    ) {
        this.userDefinedVariableSetName = userDefinedVariableSetName;
        this.variableValue = variableValue;
        this.variableName = variableName;
    }

    public String getUserDefinedVariableSetName() {
        return userDefinedVariableSetName;
    }

    public AddModifyVariableRequestDto setUserDefinedVariableSetName(String userDefinedVariableSetName) {
        this.userDefinedVariableSetName = userDefinedVariableSetName;
        return this;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public AddModifyVariableRequestDto setVariableValue(String variableValue) {
        this.variableValue = variableValue;
        return this;
    }

    public String getVariableName() {
        return variableName;
    }

    public AddModifyVariableRequestDto setVariableName(String variableName) {
        this.variableName = variableName;
        return this;
    }


    /**
     * The set name is mandatory, and the name and value must then be both present or both absent.
     * For example, name "x" with value null fails, while both null passes and carries only the set
     * name.
     */
    public boolean validate() {
        if (userDefinedVariableSetName == null) {
            return false;
        }
        // if variable name is null and variable value is not null, its invalid
        // or if variable name is not null and variable value is null, its invalid
        if ((variableName == null && variableValue != null) || (variableName != null && variableValue == null)) {
           return false;
        }
        // Reached when both are null or both are non-null; an empty string counts as present here.
        return true;
    }
}
