/*
 * Describes a delete request with three optional lists: whole variable sets, variable names to
 * drop from every set, and set-and-name pairs. The getters turn a missing list into an empty one,
 * so callers can loop over each list without null checks.
 */
package com.adobe.fmdita.variables.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class DeleteVariablesRequestDto {
    private List<String> userDefinedVariableSets;
    private List<String> globalVariables;
    private List<SpecificVariableDelete> specificVariables;

    public DeleteVariablesRequestDto() {}

    @JsonCreator
    public DeleteVariablesRequestDto(
            @JsonProperty(value = "userDefinedVariableSets", required = false) List<String> userDefinedVariableSets,
            @JsonProperty(value = "globalVariables", required = false) List<String> globalVariables,
            @JsonProperty(value = "specificVariables", required = false) List<SpecificVariableDelete> specificVariables) {
        this.userDefinedVariableSets = userDefinedVariableSets;
        this.globalVariables = globalVariables;
        this.specificVariables = specificVariables;
    }

    /**
     * The request is valid when at least one list was supplied and every specific pair validates.
     * An empty list still counts as supplied, so {"globalVariables": []} passes.
     */
    public boolean validate() {
        if (this.userDefinedVariableSets == null && this.globalVariables == null && this.specificVariables == null) {
            return false;
        }
        // Goes through the getter rather than the field, so a missing specificVariables list loops
        // zero times instead of throwing.
        for (SpecificVariableDelete specificVariable : getSpecificVariables()) {
            if (!specificVariable.validate()) {
                return false;
            }
        }

        return true;
    }

    public List<String> getUserDefinedVariableSets() {
        // The empty list returned for null is immutable, so adding to it throws; set a list first.
        return this.userDefinedVariableSets == null ? Collections.emptyList() : this.userDefinedVariableSets;
    }

    public DeleteVariablesRequestDto setUserDefinedVariableSets(List<String> userDefinedVariableSets) {
        this.userDefinedVariableSets = userDefinedVariableSets;
        return this;
    }

    public List<String> getGlobalVariables() {
        return this.globalVariables == null ? Collections.emptyList() : this.globalVariables;
    }

    /**
     * Returns nothing, unlike the other setters, so it cannot be chained.
     */
    public void setGlobalVariables(List<String> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public List<SpecificVariableDelete> getSpecificVariables() {
        return this.specificVariables == null ? Collections.emptyList() : this.specificVariables;
    }

    public DeleteVariablesRequestDto setSpecificVariables(List<SpecificVariableDelete> specificVariables) {
        this.specificVariables = specificVariables;
        return this;
    }
    
}
