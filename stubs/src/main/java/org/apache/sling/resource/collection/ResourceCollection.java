// Stand-in for a host API (resource collection API (not served): a collection of resources), written from this project's callers.
package org.apache.sling.resource.collection;

public interface ResourceCollection {
}
