// Stand-in for a host API (DAM API: an asset), written from this project's callers.
package com.day.cq.dam.api;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.sling.api.adapter.Adaptable;

public interface Asset extends Adaptable {

    String getPath();

    String getMimeType();

    /** The rendition holding the asset's own file. */
    Rendition getOriginal();

    /** Adds or replaces the rendition of that name. */
    Rendition addRendition(String name, InputStream is, String mimeType);

    /** Saves the asset's current state as a new version, with a label and comment. */
    Revision createRevision(String label, String comment) throws Exception;

    /** As above, made in the name of the given user. */
    Revision createRevision(String label, String comment, User user) throws Exception;

    /** The saved revisions, those made at or after cal only (all if null). */
    Collection<Revision> getRevisions(Calendar cal) throws Exception;
}
