/*
 * Three property service types, each storing a string equal to its own constant name.
 */
package com.adobe.fmdita.xmleditor.assets.properties.enums;

public enum PropertyServiceType {

    ASSETS_WORKING_COPY("ASSETS_WORKING_COPY"),
    ASSETS_VERSIONS("ASSETS_VERSIONS"),
    NODE_WORKING_COPY("NODE_WORKING_COPY");

    private String value;

    private PropertyServiceType(String value) {
        this.value = value;
    }
}
