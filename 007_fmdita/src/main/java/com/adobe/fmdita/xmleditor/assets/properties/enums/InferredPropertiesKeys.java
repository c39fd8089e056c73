/*
 * Lists the inferred asset properties, each with the string used on the wire. Jackson reads a
 * constant through its @JsonProperty name and writes it through fromValue(), so both use the same
 * text. Static helpers return lists of constants or strings, either all of them or a fixed subset.
 */
package com.adobe.fmdita.xmleditor.assets.properties.enums;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

public enum InferredPropertiesKeys {
    @JsonProperty("title")
    TITLE("title"),
    @JsonProperty("filename")
    FILENAME("filename"),
    @JsonProperty("basename")
    BASENAME("basename"),
    @JsonProperty("checkoutby")
    CHECKOUT_BY("checkoutby"),
    @JsonProperty("docstate")
    DOCSTATE("docstate"),
    @JsonProperty("author")
    AUTHOR("author"),
    @JsonProperty("parentMap")
    PARENT_MAP("parentMap");

    private String value;

    private InferredPropertiesKeys(String value) {
        this.value = value;
    }

    /**
     * Instance method returning the wire string, for example PARENT_MAP gives parentMap; toString
     * returns the same text.
     */
    @JsonValue
    public String fromValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.fromValue();
    }

    /**
     * Matches in declaration order, ignoring case, so DocState gives DOCSTATE; no match, including
     * null, throws IllegalArgumentException.
     */
    public static InferredPropertiesKeys fromValue(String value) {
        InferredPropertiesKeys[] keys = values();
        int length = keys.length;

        for (int i = 0; i < length; ++i) {
            InferredPropertiesKeys v = keys[i];
            if (v.fromValue().equalsIgnoreCase(value)) {
                return v;
            }
        }

        throw new IllegalArgumentException();
    }

    public static List<InferredPropertiesKeys> getAllEnumValues() {
        List<InferredPropertiesKeys> allValues = new ArrayList<>();
        InferredPropertiesKeys[] keys = values();
        int length = keys.length;

        for (int i = 0; i < length; ++i) {
            InferredPropertiesKeys v = keys[i];
            allValues.add(v);
        }

        return allValues;
    }

    /**
     * Strings in declaration order, from title to parentMap.
     */
    public static List<String> getAllValues() {
        List<String> allValues = new ArrayList<>();
        InferredPropertiesKeys[] keys = values();
        int length = keys.length;

        for (int i = 0; i < length; ++i) {
            InferredPropertiesKeys v = keys[i];
            allValues.add(v.fromValue());
        }

        return allValues;
    }

    /**
     * Each call builds a new mutable list, so a caller's changes do not carry over to later calls.
     */
    public static List<InferredPropertiesKeys> getTopicListEnumValues() {
        List<InferredPropertiesKeys> allValues = new ArrayList<>();
        allValues.add(InferredPropertiesKeys.TITLE);
        allValues.add(InferredPropertiesKeys.FILENAME);
        allValues.add(InferredPropertiesKeys.PARENT_MAP);
        allValues.add(InferredPropertiesKeys.DOCSTATE);
        allValues.add(InferredPropertiesKeys.AUTHOR);
        return allValues;
    }

    /**
     * Same as the topic list, except BASENAME and CHECKOUT_BY replace PARENT_MAP and AUTHOR.
     */
    public static List<InferredPropertiesKeys> getMetadataEnumValues() {
        List<InferredPropertiesKeys> allValues = new ArrayList<>();
        allValues.add(InferredPropertiesKeys.TITLE);
        allValues.add(InferredPropertiesKeys.FILENAME);
        allValues.add(InferredPropertiesKeys.BASENAME);
        allValues.add(InferredPropertiesKeys.DOCSTATE);
        allValues.add(InferredPropertiesKeys.CHECKOUT_BY);
        return allValues;
    }

    /**
     * Always an empty new list.
     */
    public static List<InferredPropertiesKeys> getMultimediaEnumValues() {
        List<InferredPropertiesKeys> allValues = new ArrayList<>();

        return allValues;
    }

}
