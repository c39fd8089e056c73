/*
 * Resolves an output-path variable to the folders that lie between the language root and the map
 * file, taken from the context's "sourcepath" entry, or to an empty string when no language root
 * is found.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;
import com.day.cq.commons.LanguageUtil;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * Variable to represent the path of ditamap after language code
 *
 */
public class PathAfterLangFolder implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String sourcePath = context.get("sourcepath");

        String mapParentPath = FilenameUtils.getPathNoEndSeparator(sourcePath);
        String langRoot = LanguageUtil.getLanguageRoot(mapParentPath);
        // String.replace removes every occurrence of the root, not only the leading one.
        String path = langRoot == null ? "" : mapParentPath.replace(langRoot, "");
        // Only a remainder that starts with "/" is kept, minus that slash: a parent of "p/en/x/y"
        // with root "p/en" leaves "/x/y" and returns "x/y"; any other remainder returns "".
        path = path != null && path.startsWith("/") ? path.substring(1) : "";

        return path;
    }
}
