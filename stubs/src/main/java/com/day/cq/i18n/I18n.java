// Stand-in for a host API (i18n API: message translation), written from this project's callers.
package com.day.cq.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;
import org.apache.sling.api.SlingHttpServletRequest;

public class I18n {

    private final ResourceBundle bundle;

    /** Translates into the request's language, with the request's resource bundle. */
    public I18n(HttpServletRequest request) {
        ResourceBundle found = null;
        if (request instanceof SlingHttpServletRequest) {
            found = ((SlingHttpServletRequest) request).getResourceBundle(request.getLocale());
        }
        this.bundle = found;
    }

    /** The translation of text, or text itself when the bundle has none. */
    public String get(String text) {
        if (bundle == null || text == null) {
            return text;
        }
        try {
            return bundle.getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }
}
