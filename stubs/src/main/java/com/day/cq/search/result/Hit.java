// Stand-in for a host API (search API: one hit of a query), written from this project's callers.
package com.day.cq.search.result;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import org.apache.sling.api.resource.Resource;

public interface Hit {

    String getPath() throws RepositoryException;

    Node getNode() throws RepositoryException;

    Resource getResource() throws RepositoryException;
}
