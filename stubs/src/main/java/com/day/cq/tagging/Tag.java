// Stand-in for a host API (tagging API: a tag), written from this project's callers.
package com.day.cq.tagging;

import java.util.Iterator;
import java.util.Locale;
import org.apache.sling.api.adapter.Adaptable;

public interface Tag extends Adaptable {

    /** The tag id, "namespace:path/to/tag". */
    String getTagID();

    /** The titles from the namespace down to this tag, joined by " / ". */
    String getTitlePath();

    String getTitlePath(Locale locale);

    String getLocalizedTitle(Locale locale);

    Iterator<Tag> listChildren();

    /** jcr:title, else the name. */
    String getTitle();

    /** Every tag below this one, at any depth. */
    Iterator<Tag> listAllSubTags();
}
