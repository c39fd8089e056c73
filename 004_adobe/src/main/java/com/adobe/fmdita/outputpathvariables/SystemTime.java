/*
 * Resolves an output-path variable to the current time of day as six digits, hours on a 24-hour
 * clock, then minutes and seconds; the context and pattern arguments are ignored.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Variable to represent the time at which the output was generated.
 *
 */

public class SystemTime implements PatternResolver {

    /**
     * With this pattern, 9:05:07 in the evening formats as "210507".
     */
    private static final DateTimeFormatter TIMEPATTERN = DateTimeFormatter.ofPattern("HHmmss");

    public String resolve(Map<String, String> context, String pattern) {
        LocalTime currentTime = getCurrentTime();
        return TIMEPATTERN.format(currentTime);
    }

    /**
     * Package-private so a test can override it and supply a fixed time instead of the system
     * clock.
     */
    @VisibleForTesting
    LocalTime getCurrentTime() {
        return LocalTime.now();
    }
}
