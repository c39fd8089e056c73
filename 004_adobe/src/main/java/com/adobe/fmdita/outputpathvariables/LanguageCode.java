/*
 * Resolves an output-path variable to the last path segment of the language root that LanguageUtil
 * finds for the context's "sourcepath" entry, or to an empty string when it finds none.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;
import com.day.cq.commons.LanguageUtil;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class LanguageCode implements PatternResolver {

    public String resolve(Map<String, String> context, String pattern) {
        String sourcePath = context.get("sourcepath");

        String langRoot = LanguageUtil.getLanguageRoot(sourcePath);
        // FilenameUtils.getName keeps only the text after the last separator, so a root of /x/y/en
        // yields "en".
        return langRoot == null ? "" : FilenameUtils.getName(langRoot);
    }
}
