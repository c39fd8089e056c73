// Stand-in for a host API (search API: the query builder), written from this project's callers.
package com.day.cq.search;

import javax.jcr.Session;

public interface QueryBuilder {

    Query createQuery(PredicateGroup predicates, Session session);
}
