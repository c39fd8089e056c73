/*
 * JAXB-mapped set with an id attribute and repeated variable elements, whose setters return this
 * so calls can be chained.
 */
package com.adobe.fmdita.variables.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named set of variables in the variables XML document.
 */
public class VariableSet {
    private String id;
    /**
     * Starts empty so that addVariable and findVariable work before any setter is called;
     * setVariables must not get null, since both use the list directly.
     */
    private List<Variable> variables = new ArrayList<>();

    @XmlAttribute
    public String getId() {
        return id;
    }

    public VariableSet setId(String id) {
        this.id = id;
        return this;
    }

    @XmlElement(name = "variable")
    public List<Variable> getVariables() {
        return variables;
    }

    public VariableSet setVariables(List<Variable> variables) {
        this.variables = variables;
        return this;
    }

    public void addVariable(Variable variable) {
        this.variables.add(variable);
    }

    /** @return the first variable with the id, or null */
    public Variable findVariable(String id) {
        for (Variable variable : variables) {
            // Calling equals on the argument means a null id throws, and a variable whose id is
            // null never matches.
            if (id.equals(variable.getId())) {
                return variable;
            }
        }
        return null;
    }
}
