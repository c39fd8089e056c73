// Stand-in for a host API (tagging API: the tag manager), written from this project's callers.
package com.day.cq.tagging;

import java.util.Iterator;
import org.apache.sling.api.resource.Resource;

public interface TagManager {

    /** The tag of a tag id or tag path, or null. */
    Tag resolve(String tagId);

    /** The tags set on the resource. */
    Tag[] getTags(Resource resource);

    void setTags(Resource resource, Tag[] tags, boolean autoSave);

    /** The top-level tags (namespaces). */
    Iterator<Tag> getNamespacesIter();

    Tag[] getNamespaces();

    /** Creates the tag (and the tags above it that are missing) with its title and description. */
    Tag createTag(String tagId, String title, String description);
}
