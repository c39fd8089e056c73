/*
 * Gathers DAM asset paths for smart collections and plain resource collections, paging through
 * query results ten hits at a time. For a smart collection, the collection's own stored query gets
 * paging predicates and is rerun page by page until no more hits remain. With checkIsEmpty set,
 * that run stops at the first valid asset. For a plain collection, a QueryBuilder query lists the
 * nodes under the collection's sling:members and reads each node's sling:resource target. Both
 * paths keep a hit only if isValidDAMResource accepts it.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.xmleditor.services.dto.SmartCollectionAssetsDto;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.collection.SmartCollection;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.resource.collection.ResourceCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CollectionAssetProvider.class)

public class CollectionAssetProvider {

    private static final Logger log = LoggerFactory.getLogger(CollectionAssetProvider.class);

    @Reference
    private QueryBuilder queryBuilder;

    /**
     * Every plain-collection page query is created through this method, so query construction
     * lives in one place.
     */
    public ClosableQuery getClosableQuery(QueryBuilder queryBuilder, PredicateGroup predicate, Session session) {
        return new ClosableQuery(queryBuilder, predicate, session);
    }


    /**
     * Mutates the passed query's predicates and returns the same object. The limit of 10 matches
     * the offset step used by the paging loop.
     */
    public Query setPredicatesForSmartCollection(Query q, int offset) {
        q.getPredicates().set("guessTotal", Boolean.toString(true));
        q.getPredicates().set("limit", "10");
        q.getPredicates().set("offset", Integer.toString(offset));
        q.getPredicates().set("orderby", "");
        log.debug("Query predicates {} ", q.getPredicates());
        return q;
    }


    /**
     * Pages at offsets 0, 10, 20, … until the result reports no more hits; for example, 25 hits
     * take three pages. The query is fetched again each round so paging predicates are set on it
     * anew. The DTO starts as empty; the first valid asset flips that flag. A RepositoryException
     * on one hit is logged and only that hit is skipped.
     */
    @SneakyThrows
    private SmartCollectionAssetsDto fetchValidatedAssetsForSmartCollection(SmartCollection publicSmartCollection,
                                                                            ResourceResolver resolver, boolean checkIsEmpty) throws RepositoryException, IOException {
        int offset = 0;
        SmartCollectionAssetsDto smartCollectionAssets = new SmartCollectionAssetsDto(true, new ArrayList<>());
        boolean hasMore;
        do {

            Query q = publicSmartCollection.getQuery();
            q = setPredicatesForSmartCollection(q, offset);
            // try-with-resources closes each page's query before the next page is requested.
            try (ClosableQuery query = new ClosableQuery(q)) {
                SearchResult result = query.getResults();

                for (Hit hit : result.getHits()) {
                    try {
                        Resource currentRes = resolver.getResource(hit.getPath());
                        if (currentRes != null) {
                            if (isValidDAMResource(currentRes)) {
                                smartCollectionAssets.setCollectionEmpty(false);
                                smartCollectionAssets.addAssetPath(hit.getPath());
                                if (checkIsEmpty) {
                                    // one valid asset is enough to know the collection is not empty
                                    return smartCollectionAssets;
                                }
                            }
                        }
                    } catch (RepositoryException repoEx) {
                        log.warn("Error while getting asset list for smart collection ::", repoEx);
                    }
                }
                offset += Integer.parseInt("10");
                hasMore = result.hasMore();
            }
        } while (hasMore);
        return smartCollectionAssets;
    }


    /**
     * Returns the empty DTO (flag true, no paths) when the resource is null, does not adapt to a
     * smart collection, or the fetch throws.
     */
    public SmartCollectionAssetsDto getAndValidateAssetsForSmartCollection(Resource smartResource,
                                                                           ResourceResolver resolver, boolean checkIsEmpty) {
        SmartCollectionAssetsDto smartCollectionAssets = new SmartCollectionAssetsDto(true, new ArrayList<>());
        if (smartResource != null) {
            SmartCollection publicSmartCollection = smartResource.adaptTo(SmartCollection.class);
            if (publicSmartCollection != null) {
                try {
                    smartCollectionAssets = fetchValidatedAssetsForSmartCollection(publicSmartCollection, resolver, checkIsEmpty);
                    log.debug("all assets for smart collection {} are {} with size {} ", smartResource.getPath(), smartCollectionAssets.getAllAssetPaths(), smartCollectionAssets.getAllAssetPaths().size());
                } catch (RepositoryException | IOException e) {
                    log.error("Error while getting asset list for smart collection", e);
                }
            }
        }
        return smartCollectionAssets;
    }

    /**
     * Appends to the caller's list rather than returning one. An exception stops the remaining
     * collections, but paths already appended stay in the list.
     */
    public void getAssetsForCollection(String[] collectionPaths, ArrayList<String> allAssetPaths, ResourceResolver resolver) {
        if (resolver.adaptTo(Session.class) == null || ArrayUtils.isEmpty(collectionPaths)) {
            return;
        }
        try {
            for (int i = 0; i < collectionPaths.length; i++) {
                getSearchResultsForAssetCollection(collectionPaths[i], allAssetPaths, resolver);
                log.debug("all assets for collection {} are {} with size {} ", collectionPaths[i], allAssetPaths, allAssetPaths.size());
            }
        } catch (Exception e) {
            log.warn("Failed to get assets for collection {}", Arrays.toString(collectionPaths));
        }
    }

    /**
     * A failure on any page is logged and ends paging for this collection only, keeping paths from
     * earlier pages. The same asset in several collections is appended once per collection.
     */
    @SneakyThrows
    public void getSearchResultsForAssetCollection(String collectionPath, List<String> allAssetPaths, ResourceResolver resolver) {

        boolean hasMore = false;
        int offset = 0;
        do {
            Map<String, String> queryPredicates = getQueryPredicatesForAssetsCollection(collectionPath, offset);
            PredicateGroup group = PredicateGroup.create(queryPredicates);

            try (ClosableQuery query = getClosableQuery(queryBuilder, group, resolver.adaptTo(Session.class))) {
                SearchResult result = query.getResults();
                for (Hit hit : result.getHits()) {
                    ValueMap assetCollProp = hit.getResource().getValueMap();
                    // A member node points to its asset through sling:resource; members without
                    // it, or whose target is missing or rejected, are skipped.
                    String assetPath = assetCollProp.get("sling:resource", String.class);
                    log.debug(assetPath);
                    if (StringUtils.isNotEmpty(assetPath)) {
                        Resource currentRes = resolver.getResource(assetPath);
                        if (currentRes != null && isValidDAMResource(currentRes)) {
                            allAssetPaths.add(assetPath);
                        }
                    }
                }
                offset += Integer.parseInt("10");
                hasMore = result.hasMore();
            } catch (Exception ex) {
                log.error("Error while getting asset list for collection", ex);
                hasMore = false;
            }
        } while (hasMore);
    }


    /**
     * Example: collection /content/dam/c at offset 20 gives path /content/dam/c/sling:members,
     * type nt:unstructured, p.limit 10 and p.offset 20. The p. prefix marks QueryBuilder paging
     * options.
     */
    public Map<String, String> getQueryPredicatesForAssetsCollection(String collectionPath, int offset) {
        Map<String, String> queryPredicates = new HashMap<>();
        queryPredicates.put("path", collectionPath + "/" + "sling:members");
        queryPredicates.put("type", "nt:unstructured");
        queryPredicates.put("p.guessTotal", Boolean.toString(true));
        queryPredicates.put("p.limit", "10");
        queryPredicates.put("p.offset", Integer.toString(offset));
        return queryPredicates;
    }


    /**
     * Any resource that adapts to an Asset passes regardless of its location.
     */
    public boolean isValidDAMResource(Resource res) throws RepositoryException {
        // if resource is an asset return true
        Asset asset = res.adaptTo(Asset.class);
        if (asset != null) {
            return true;
        }

        // if not an asset then check for folder or collection in /content/dam
        Node node = res.adaptTo(Node.class);
        ResourceCollection rc = res.adaptTo(ResourceCollection.class);
        // The grouping means being an nt:folder or a resource collection is not enough on its own;
        // the path must also lie under /content/dam. For example, a folder under /content/other
        // fails.
        if ((node != null && node.isNodeType(JcrConstants.NT_FOLDER) || rc != null) && res.getPath().startsWith("/content/dam")) {
            return true;
        }
        return false;

    }

    /**
     * SCR bind and unbind methods for the QueryBuilder reference; unbind clears the field only
     * when the given instance is the one held.
     */
    protected void bindQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    protected void unbindQueryBuilder(QueryBuilder queryBuilder) {
        if (this.queryBuilder == queryBuilder) {
            this.queryBuilder = null;
        }
    }


}
