/*
 * Holds one condition as an attribute, a value and an action, stored in fields inherited from the
 * base DTO; Jackson builds it from JSON through the annotated constructor, and the setters return
 * the same instance so calls can be chained.
 */
package com.adobe.fmdita.output;

import com.adobe.guides.core.dto.StpConditionsBaseDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StpConditions extends StpConditionsBaseDto {
    /**
     * Jackson calls this constructor and treats all three properties as required, so JSON missing
     * any of them fails to deserialize.
     */
    @JsonCreator
    public StpConditions(
            @JsonProperty(value = "attribute", required = true) String attribute,
            @JsonProperty(value = "value", required = true) String value,
            @JsonProperty(value = "action", required = true) String action
    ) {
        this.action = action;
        this.attribute = attribute;
        this.value = value;
    }

    /**
     * Returning this allows chaining, e.g. cond.setValue("x").setAction("y").
     */
    public StpConditions setAtttribute(String attribute) {
        this.attribute = attribute;
        return this;
    }

    public StpConditions setValue(String val) {
        this.value = val;
        return this;
    }

    public StpConditions setAction(String action) {
        this.action = action;
        return this;
    }

    public String getAtttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

}
