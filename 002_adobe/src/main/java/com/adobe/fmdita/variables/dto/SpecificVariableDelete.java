/*
 * Names one variable inside one variable set for deletion. JSON must supply both fields, and
 * validate also rejects a null in either field, whether it comes from an explicit JSON null or
 * from a setter.
 */
package com.adobe.fmdita.variables.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SpecificVariableDelete {
    private String setName;
    private String variableName;
    
    /**
     * This is the only constructor, so Jackson must build instances through it.
     */
    @JsonCreator
    public SpecificVariableDelete(
        @JsonProperty(value = "setName", required = true) String setName, 
        @JsonProperty(value = "variableName" , required = true)String variableName
    ) {
        this.setName = setName;
        this.variableName = variableName;
    }
    public String getSetName() {
        return setName;
    }

    public SpecificVariableDelete setSetName(String setName) {
        this.setName = setName;
        return this;
    }
    public String getVariableName() {
        return variableName;
    }
    public SpecificVariableDelete setVariableName(String variableName) {
        this.variableName = variableName;
        return this;
    }

    /**
     * True only when both fields are non-null; empty strings pass.
     */
    public boolean validate() {
        if (this.setName != null && this.variableName != null) {
            return true;
        }
        return false;
    }
    
    
}
