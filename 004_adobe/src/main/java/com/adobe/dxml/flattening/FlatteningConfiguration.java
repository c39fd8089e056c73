package com.adobe.dxml.flattening;

/**
 * Configuration for the whole DITA flattening (as a whole)
 */
public interface FlatteningConfiguration {
    /**
     * Check if the flattening is enabled.
     *
     * @return true if the flattening is enabled
     */
    boolean isEnabled();
}
