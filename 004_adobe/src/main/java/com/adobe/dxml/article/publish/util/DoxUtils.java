/*
 * Finds content under a repository path: pages built from a given template, or the first resource
 * that holds a publishing placeholder token. The two query methods fill a JCR-SQL2 template by
 * swapping the {PATH} and {TEMPLATE} placeholders, then run it through the Session adapted from
 * the resolver. The traversal methods skip the query engine and walk the resource tree themselves,
 * testing each resource with hasToken, which combines hasFirstTimeToken and hasTokenHasMarker. All
 * members are static and no mutable state is shared between calls.
 */
package com.adobe.dxml.article.publish.util;

import io.swagger.model.Page;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DoxUtils.
 */
public class DoxUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DoxUtils.class);

    /**
     * Placeholders are filled by plain String.replace, so every occurrence in a template is
     * substituted.
     */
    private static final String QUERY_PATH_TOKEN = "{PATH}";

    private static final String QUERY_TEMPLATE_TOKEN = "{TEMPLATE}";

    /**
     * Matches descendants of {PATH} whose text holds one of four dollar-delimited tokens through
     * full-text CONTAINS, or whose replacementTokenField property equals 'text'.
     */
    private static final String RESOURCE_TOKEN_QUERY = "SELECT * FROM [nt:base] AS s "
        + "WHERE "
        + "ISDESCENDANTNODE([{PATH}]) "
        + "AND "
        + "("
        + "CONTAINS(s.text, '$article.html$') OR "
        + "CONTAINS(s.text, '$topic.content$') OR "
        + "CONTAINS(s.text, '$category.html$') OR " 
        + "CONTAINS(s.text, '$section.html$') OR " 
        + "[replacementTokenField] = 'text'"
        + ")";
        
        
    /**
     * Selects cq:Page descendants whose jcr:content child has a cq:template equal to {TEMPLATE};
     * the value sits inside single quotes in the query.
     */
    private static final String PAGES_BY_TEMPLATE_QUERY = "SELECT * FROM [cq:Page] AS s "
        + "WHERE "
        + "ISDESCENDANTNODE([{PATH}]) "
        + "AND "
        + "s.[jcr:content/cq:template]='{TEMPLATE}'";
    
    /**
     * Returns path and title for each matching page, in the order the query yields them, or an
     * empty list when none match; query creation and execution failures surface as
     * RepositoryException.
     */
    public static List<Page> findPagesByTemplate(final ResourceResolver resourceResolver, final String template, 
        final String path) throws RepositoryException {
        final List<Page> pages = new ArrayList<>();
        Session session = resourceResolver.adaptTo(Session.class);
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        // single quotes in the template are doubled so they stay inside the string literal
        final String userQuery = PAGES_BY_TEMPLATE_QUERY
            .replace(DoxUtils.QUERY_PATH_TOKEN, path)
            .replace(DoxUtils.QUERY_TEMPLATE_TOKEN, template.replace("'", "''"));
        
        LOG.debug("Finding pages by template query: '{}'", userQuery);
        // "JCR-SQL2" names the query language that the bracketed selector syntax above belongs to.
        Query query =  queryManager.createQuery(userQuery, "JCR-SQL2");    
        QueryResult res = query.execute();
        NodeIterator nodes = res.getNodes();
        while (nodes.hasNext()) {
            Node node = nodes.nextNode();
            // Each hit is resolved back to a Resource and adapted to the AEM Page API to read its
            // title, then copied into the swagger Page model, which holds only path and title.
            com.day.cq.wcm.api.Page aemPage = resourceResolver.getResource(
                node.getPath()).adaptTo(com.day.cq.wcm.api.Page.class);
            Page page = new Page();
            page.setPath(aemPage.getPath());
            page.setTitle(aemPage.getTitle());
            pages.add(page);
        }
        return pages;
    }
    
    /**
     * Find resource with token.
     *
     * @param resourceResolver the resource resolver
     * @param resource         the resource
     * @return the resource
     * @throws RepositoryException the repository exception
     */
    public static Resource findResourceWithToken(final ResourceResolver resourceResolver, final Resource resource) 
        throws RepositoryException {
        // The resolver must be adaptable to a JCR Session for the query API to be reached.
        Session session = resourceResolver.adaptTo(Session.class);
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        // ISDESCENDANTNODE is strict, so for resource path /content/a the query yields nodes below
        // /content/a but never /content/a itself.
        final String userQuery = DoxUtils.RESOURCE_TOKEN_QUERY
            .replace(DoxUtils.QUERY_PATH_TOKEN, resource.getPath());
        LOG.debug("Finding token by query: '{}'", userQuery);
        Query query =  queryManager.createQuery(userQuery, "JCR-SQL2");    
        QueryResult res = query.execute();
        NodeIterator nodes = res.getNodes();
        // Only the first hit is used; the query has no ORDER BY, so with several matches the
        // repository decides which one is returned, and null means no match.
        if (nodes.hasNext()) {
            Node node = nodes.nextNode();
            return resourceResolver.getResource(node.getPath());
        }
        return null;
    }
    
    /**
     * Find resource with token by traversal.
     *
     * @param resource the resource
     * @return the resource
     */
    public static Resource findResourceWithTokenByTraversal(final Resource resource) {
      final List<Resource> matches = new ArrayList<>();
      try {
        // All matches in the subtree are collected before the first is taken, so the result is the
        // first in pre-order: the resource itself, then its children depth-first in child order.
        findResourceWithTokenByTraversal(resource, matches);
        if (matches != null && matches.size() >= 1) {
              return matches.get(0);
        }
      } catch (RepositoryException e) {
          // A RepositoryException is reported the same way as finding nothing: null.
          return null;
      }
      return null;
  }
    
    /**
     * Find resource with token by traversal.
     *
     * @param resource the resource
     * @param matches the matches
     * @throws RepositoryException the repository exception
     */
    public static void findResourceWithTokenByTraversal(final Resource resource, final List<Resource> matches) 
        throws RepositoryException {
        // Each resource is tested before its children are visited, which fixes the pre-order;
        // matches is shared and appended to across every recursive call, so callers must pass a
        // mutable list.
        if (hasToken(resource)) {
            matches.add(resource);
        }
        Iterable<Resource> children = resource.getChildren();
        for (Resource child :children) {
            findResourceWithTokenByTraversal(child, matches);
        }
    }
    
    /**
     * Checks for token.
     *
     * @param resource the resource
     * @return true, if successful
     */
    private static boolean hasToken(final Resource resource) {
        // A null resource counts as having no token.
        if (resource != null) {
            ValueMap valueMap = resource.getValueMap();
            boolean firstTimeToken = hasFirstTimeToken(valueMap);
            boolean hasTokenHasMarker = hasTokenHasMarker(valueMap);
            if (firstTimeToken || hasTokenHasMarker) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks for first time token.
     *
     * @param valueMap the value map
     * @return true, if successful
     */
    private static boolean hasFirstTimeToken(final ValueMap valueMap) {
        // Plain substring tests on the text property; for example "Intro $article.html$" matches,
        // and so does any of the other five listed tokens.
        if (valueMap.containsKey("text")) {
            String value = valueMap.get("text", String.class);
            if (value.contains("$article.html$") || 
                value.contains("$topic.content$") || 
                value.contains("$section.html$") ||
                value.contains("$category.html$") ||
                value.contains("$homepage.html$") ||
                value.contains("$searchpage.html$")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks for token has marker.
     *
     * @param valueMap the value map
     * @return true, if successful
     */
    private static boolean hasTokenHasMarker(final ValueMap valueMap) {
        // The key's presence alone is enough, whatever value it holds.
        return valueMap.containsKey("replacementTokenField");
    }
    
}
