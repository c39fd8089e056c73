/*
 * Resolves an output-path variable to the map's file name without its extension, taken from the
 * context's "sourcepath" entry; the pattern argument is ignored.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Variable to represent map file name
 *
 */
public class MapFileName implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String sourcePath = context.get("sourcepath");

        // For "/a/b/guide.ditamap" this gives "guide"; a null source path gives null.
        String mapFileName = FilenameUtils.getBaseName(sourcePath);

        // The resolver never returns null, so a missing source path becomes an empty segment.
        mapFileName = mapFileName != null ? mapFileName : "";

        return mapFileName;
    }

}
