/*
 * Root of the variables XML document, holding variable sets that JAXB writes as "variableset"
 * elements. The delete methods and findVariableSet search and edit this list in place, matching
 * sets and variables by id, so changes show up in the same object that is later marshalled.
 */
package com.adobe.fmdita.variables.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "variables")
public class Variables {
    /**
     * Starts as an empty list so that addVariableSet works on a freshly built document.
     */
    private List<VariableSet> variableSets = new ArrayList<>();

    @XmlElement(name = "variableset")
    public List<VariableSet> getVariableSets() {
        return variableSets;
    }

    public Variables setVariableSets(List<VariableSet> variableSets) {
        this.variableSets = variableSets;
        return this;
    }

    /**
     * Adds a variable set to the list of variable sets.
     * @param variableSet
     */
    public void addVariableSet(VariableSet variableSet) {
        this.variableSets.add(variableSet);
    }

    /**
     * Remove the variable from all existing variable sets
     * @param variableName
     */
    public void deleteVariableFromAllVariableSets(String variableName) {
        // Each set loses at most its first variable with that id. The break ends the inner loop
        // right after the removal, before its iterator advances over the changed list.
        for (VariableSet variableSet: variableSets) {
            for (Variable variable: variableSet.getVariables()) {
                if (variableName.equals(variable.getId())) {
                    variableSet.getVariables().remove(variable);
                    break;
                }
            }
        }
    }

    /**
     * Delete complete Variable Set using Id
     * @param variableSetName
     */
    public void deleteVariableSet(String variableSetName) {
        // Removes only the first set with this id; returning at once keeps the loop from advancing
        // after the list changed.
        for (VariableSet variableSet : this.variableSets) {
            if (variableSetName.equals(variableSet.getId())) {
                this.variableSets.remove(variableSet);
                return;
            }
        }
    }
    /**
     * Delete specific variable from Specific a Variable Set
     * @param userDefinedVariableSetName
     * @param variableName
     */
    public void deleteVariableFromSpecificVariableSet(String userDefinedVariableSetName, String variableName) {
        // An unknown set name is ignored rather than reported.
        VariableSet variableSet = findVariableSet(userDefinedVariableSetName);
        if (variableSet != null) {
            for (Variable variable : variableSet.getVariables()) {
                if (variableName.equals(variable.getId())) {
                    variableSet.getVariables().remove(variable);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first set whose id equals the name, or null when none match.
     */
    public VariableSet findVariableSet(String userDefinedVariableSetName) {
        VariableSet variableSet = null;
        for (VariableSet existingVariableSet: this.getVariableSets()) {
            if (existingVariableSet.getId().equals(userDefinedVariableSetName)) {
                variableSet = existingVariableSet;
                break;
            }
        }
        return variableSet;
    }
}
