/*
 * Resolves an output-path variable to the folder part of the context's "sourcepath" entry, with an
 * empty string for a missing path; the pattern argument is ignored.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Variable to represent Map parent path
 *
 */
public class MapParentPath implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String sourcePath = context.get("sourcepath");

        // getPath drops the prefix and keeps the trailing separator, so "/a/b/guide.ditamap" gives
        // "a/b/".
        String mapParentPath = FilenameUtils.getPath(sourcePath);

        mapParentPath = mapParentPath != null ? mapParentPath : "";

        return mapParentPath;
    }
}
