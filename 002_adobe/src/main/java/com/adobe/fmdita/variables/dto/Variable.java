/*
 * Maps one variable to XML: the id becomes an attribute and the content becomes the element's
 * text.
 */
package com.adobe.fmdita.variables.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class Variable {
    private String id;
    /**
     * Starts empty rather than null, so an unset variable serializes with empty text.
     */
    private String content = "";

    @XmlAttribute
    public String getId() {
        return id;
    }

    public Variable setId(String id) {
        this.id = id;
        return this;
    }

    @XmlValue
    public String getContent() {
        return content;
    }

    public Variable setContent(String content) {
        this.content = content;
        return this;
    }
    
}
