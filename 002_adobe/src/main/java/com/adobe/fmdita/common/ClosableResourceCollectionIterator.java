/*
 * Wraps a resource iterator and remembers the last resource handed out by next. When used in
 * try-with-resources, close can then close that resource's resolver if the collection type is
 * dam/smartcollection; for other types close does nothing.
 */
package com.adobe.fmdita.common;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClosableResourceCollectionIterator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ClosableResourceCollectionIterator.class);
    /**
     * Stays null until next is first called, and while it is null close does nothing.
     */
    Resource resource;
    String resourceType;
    Iterator<Resource> resourceIterator;

    public ClosableResourceCollectionIterator(Iterator<Resource> resourceIterator, String resourceType) {
        this.resourceIterator = resourceIterator;
        this.resourceType = resourceType;
    }

    public Resource next() {
        resource = resourceIterator.next();
        return resource;
    }

    public boolean hasNext() {
        return resourceIterator.hasNext();
    }

    @Override
    public void close() {
        // Only for smart collections the resolver of the last returned resource is closed.
        if (resource != null && "dam/smartcollection".equals(resourceType)) {
            log.info("Closing ClosableResourceCollectionIterator resolver");
            resource.getResourceResolver().close();
        }
    }
}
