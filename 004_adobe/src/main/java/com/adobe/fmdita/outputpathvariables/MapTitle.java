/*
 * Resolves an output-path variable to the "title" value from the context map, substituting an
 * empty string when that key is absent or null.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;

import java.util.Map;

/**
 * Variable to represent map title
 *
 */
public class MapTitle implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String title = context.get("title");
        
        title = title != null ? title : "";
        
        return title;
    }

}
