// Stand-in for a host API (tagging API: gives tag managers), written from this project's callers.
package com.day.cq.tagging;

import org.apache.sling.api.resource.ResourceResolver;

public interface JcrTagManagerFactory {

    TagManager getTagManager(ResourceResolver resolver);
}
