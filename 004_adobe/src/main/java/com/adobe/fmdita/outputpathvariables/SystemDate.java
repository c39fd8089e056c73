/*
 * Resolves an output-path variable to the current date as eight digits, month then day then
 * four-digit year, each part zero-padded; the context and pattern arguments are ignored.
 */
package com.adobe.fmdita.outputpathvariables;

import com.adobe.fmdita.patternresolver.PatternResolver;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Variable to represent the date at which the output was generated.
 *
 */

public class SystemDate implements PatternResolver {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared static instance serves every
     * call.
     */
    private static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("MMddyyyy");

    public String resolve(Map<String, String> context, String pattern) {
        LocalDate currentDate = getCurrentDate();
        return currentDate.format(DATE_PATTERN);
    }

    /**
     * Package-private so a test can override it and return a fixed date; LocalDate.now() uses the
     * system default clock and time zone.
     */
    @VisibleForTesting
    LocalDate getCurrentDate() {
        return LocalDate.now();
    }
}
