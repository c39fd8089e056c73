// Stand-in for a host API (commons API: language roots and locales of paths), written from this project's callers.
package com.day.cq.commons;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageUtil {

    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
    private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    private LanguageUtil() {
    }

    /**
     * The path up to and including its deepest segment that names a language ("en", "fr", "en_us",
     * "pt-BR"), e.g. "/content/dam/en/a.dita" gives "/content/dam/en"; null when no segment does.
     */
    public static String getLanguageRoot(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        String[] segments = path.split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            if (isLanguageCode(segments[i])) {
                StringBuilder root = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    if (j > 0) {
                        root.append('/');
                    }
                    root.append(segments[j]);
                }
                return root.toString();
            }
        }
        return null;
    }

    /** The locale a language code names: "fr" gives French, "en_US" and "en-us" give English (US). */
    public static Locale getLocale(String code) {
        if (code == null) {
            return null;
        }
        String[] parts = code.split("[_-]", 3);
        String language = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return new Locale(language);
        }
        String country = parts[1].toUpperCase(Locale.ROOT);
        return parts.length == 2 ? new Locale(language, country) : new Locale(language, country, parts[2]);
    }

    private static boolean isLanguageCode(String segment) {
        if (segment.isEmpty()) {
            return false;
        }
        String[] parts = segment.split("[_-]", -1);
        if (parts.length > 2 || !LANGUAGES.contains(parts[0].toLowerCase(Locale.ROOT)) || !parts[0].matches("[a-zA-Z]{2,3}")) {
            return false;
        }
        return parts.length == 1 || COUNTRIES.contains(parts[1].toUpperCase(Locale.ROOT)) || parts[1].matches("[0-9]{3}");
    }
}
