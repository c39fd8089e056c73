// Stand-in for a host API (DAM API: a collection defined by a query), written from this project's callers.
package com.day.cq.dam.api.collection;

public interface SmartCollection {
}
