// Stand-in for a host API (search API: the result of a query), written from this project's callers.
package com.day.cq.search.result;

import java.util.Iterator;
import java.util.List;
import org.apache.sling.api.resource.Resource;

public interface SearchResult {

    List<Hit> getHits();

    Iterator<Resource> getResources();

    long getTotalMatches();

    boolean hasMore();
}
