// Stand-in for a host API (page API: a page), written from this project's callers.
package com.day.cq.wcm.api;

import java.util.Iterator;
import org.apache.sling.api.adapter.Adaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

public interface Page extends Adaptable {

    String getPath();

    String getTitle();

    /** The page's jcr:content resource. */
    Resource getContentResource();

    /** The properties of the page's jcr:content. */
    ValueMap getProperties();

    Iterator<Page> listChildren();
}
