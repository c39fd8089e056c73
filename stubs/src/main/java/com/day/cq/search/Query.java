// Stand-in for a host API (search API: a query), written from this project's callers.
package com.day.cq.search;

import com.day.cq.search.result.SearchResult;

public interface Query {

    SearchResult getResult();

    void setStart(long start);

    PredicateGroup getPredicates();
}
