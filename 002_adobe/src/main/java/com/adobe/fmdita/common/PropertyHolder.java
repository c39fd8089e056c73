package com.adobe.fmdita.common;

import javax.jcr.Property;

import lombok.SneakyThrows;

/**
 * A repository property. getString and getBoolean give null when the value cannot be read that
 * way (e.g. a multi-valued property); getLong throws.
 */
public class PropertyHolder {

    private final Property property;

    public PropertyHolder(Property property) {
        this.property = property;
    }

    @SneakyThrows
    public String getName() {
        return property.getName();
    }

    /**
     * A value that cannot be read as a number throws ValueFormatException, undeclared.
     */
    @SneakyThrows
    public long getLong() {
        return property.getLong();
    }

    /**
     * Any read failure gives null instead of an exception, so check for null before unboxing.
     */
    public Boolean getBoolean() {
        try {
            return property.getBoolean();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null on any read failure, so callers must handle null as well as empty.
     */
    public String getString() {
        try {
            return property.getString();
        } catch (Exception e) {
            return null;
        }
    }
}
