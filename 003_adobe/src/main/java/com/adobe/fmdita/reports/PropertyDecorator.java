package com.adobe.fmdita.reports;

import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Property;

/**
 * Null-safe wrapper around a JCR property.
 */
public class PropertyDecorator {
    Property prop;

    public PropertyDecorator(Property prop) {
        this.prop = prop;
    }

    /**
     * Gets the string.
     *
     * @return the string
     * @throws ApplicationException
     */
    public String getString() throws ApplicationException {
        // A null property yields an empty string rather than an error, so callers can treat an
        // absent property like a blank one.
        if (prop == null) {
            return "";
        }
        try {
            return prop.getString();
        } catch (Exception e) {
            throw new ApplicationException("Failed to get String from prop", e);
        }
    }

    /**
     * Gets the boolean.
     *
     * @return the boolean
     * @throws ApplicationException
     */
    public boolean getBoolean() throws ApplicationException {
        // A null property reads as false, so a missing flag behaves as an unset one.
        if (prop == null) {
            return false;
        }
        try {
            return prop.getBoolean();
        } catch (Exception e) {
            throw new ApplicationException("Failed to get boolean from prop", e);
        }
    }
}
