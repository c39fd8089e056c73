package com.adobe.fmdita.common;

import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.SearchResult;

import java.util.Iterator;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;

/**
 * Is used in templated try-with-resource clause to close resources after they been used.
 */
public class ClosableQuery implements AutoCloseable {

    Query query;
    SearchResult result;

    public ClosableQuery(Query query) {
        this.query = query;
    }

    public ClosableQuery(QueryBuilder queryBuilder, PredicateGroup predicateGroup, Session session) {
        this.query = queryBuilder.createQuery(predicateGroup, session);
    }

    /**
     * The query runs lazily once; later calls return the cached result.
     */
    public SearchResult getResults() {
        if (result == null) {
            result = query.getResult();
        }
        return result;
    }

    @Override
    public void close() {
        // Nothing is closed when results were never fetched or were empty.
        if (result != null) {
            Iterator<Resource> resources = result.getResources();
            if (resources.hasNext()) {
                // Close the resource resolver behind the search results, reached through a result resource.
                resources.next().getResourceResolver().close();
            }
        }
    }
}
