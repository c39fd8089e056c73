/*
 * Resolves an output-path variable to the "presetname" value from the context map, falling back to
 * an empty string when it is missing.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;

import java.util.Map;

/**
 * 
 * Variable to represent the preset name
 *
 */
public class PresetName implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String presetName = context.get("presetname");

        presetName = presetName != null ? presetName : "";

        return presetName;
    }
}
