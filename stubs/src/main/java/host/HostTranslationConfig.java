// The host stand-in's translation settings: the languages it can translate to are the locales of the Java
// runtime, keyed "fr" or "fr_ca" (lower case) and named in English.
package host;

import com.adobe.granite.translation.api.TranslationConfig;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class HostTranslationConfig implements TranslationConfig {

    @Override
    public Map<String, String> getLanguages() {
        Map<String, String> languages = new TreeMap<>();
        // Offers every runtime locale, not the host's configured language list.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().isEmpty() || !locale.getVariant().isEmpty() || !locale.getScript().isEmpty()
                    || (!locale.getCountry().isEmpty() && !locale.getCountry().matches("[A-Z]{2}"))) {
                continue;
            }
            String code = locale.getCountry().isEmpty() ? locale.getLanguage()
                    : locale.getLanguage() + "_" + locale.getCountry().toLowerCase(Locale.ROOT);
            languages.put(code, locale.getDisplayName(Locale.ENGLISH));
        }
        return languages;
    }
}
