// Stand-in for a host API (references API: collects references of a resource), written from this project's callers.
package com.adobe.granite.references;

import org.apache.sling.api.resource.Resource;

public interface ReferenceAggregator {

    /** The references of the resource that are of the given type. */
    ReferenceList createReferenceList(Resource resource, String type);
}
