// Stand-in for a host API (DAM API: a collection defined by a query), written from this project's callers.
package com.day.cq.dam.api.collection;

import com.day.cq.search.Query;
import javax.jcr.RepositoryException;

public interface SmartCollection {

    /** A new query made from the collection's saved predicates. */
    Query getQuery() throws RepositoryException;
}
