/*
 * Holds the batch of add-or-modify entries read from a JSON body whose "variables" field is
 * required. validate checks the entries in order and rejects the whole batch as soon as one entry
 * fails.
 */
package com.adobe.fmdita.variables.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AddModifyRequestDto {
    private List<AddModifyVariableRequestDto> variables = new ArrayList<>();

    public AddModifyRequestDto() {}
    @JsonCreator
    public AddModifyRequestDto(@JsonProperty(value = "variables", required = true) List<AddModifyVariableRequestDto> variables) {
        this.variables = variables;
    }

    public List<AddModifyVariableRequestDto> getVariables() {
        return variables;
    }

    public AddModifyRequestDto setVariables(List<AddModifyVariableRequestDto> variables) {
        this.variables = variables;
        return this;
    }

    /**
     * Appends to the held list itself, so a list given through the constructor or setter is
     * changed too.
     */
    public AddModifyRequestDto addVariable(AddModifyVariableRequestDto variable) {
        this.variables.add(variable);
        return this;
    }

    /**
     * An empty list passes, because the loop never runs.
     */
    public boolean validate() {
        for (AddModifyVariableRequestDto variable : variables) {
            if (!variable.validate()) {
                return false;
            }
        }
        return true;
    }
}
