/*
 * Lists the kinds of link a DITA document can hold. Each is tied to the element name that carries
 * it, the attribute holding a direct path, and the attribute holding a key reference.
 */
package com.adobe.fmdita.xmleditor.enums;

public enum ReferenceType {
    /**
     * CONREF alone has an empty element name, and MULTIMEDIA alone reads its path from data
     * instead of href.
     */
    TOPICREF("topicref", "href", "keyref"), MAPREF("mapref", "href", "keyref"), KEYDEF(
            "keydef", "href", "keyref"), CONREF("", "conref", "conkeyref"), XREF("xref",
            "href", "keyref"), IMAGE("image", "href", "keyref"), MULTIMEDIA("object", "data",
            "keyref");

    private final String element;
    private final String attribute;
    private final String keyAttribute;

    private static class Constants {
        public static final String KEYREF = "keyref";
    }

    private ReferenceType(String element, String attribute, String keyAttribute) {
        this.attribute = attribute;
        this.element = element;
        this.keyAttribute = keyAttribute;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getElement() {
        return element;
    }

    public String getKeyAttribute() {
        return keyAttribute;
    }

}
