/*
 * Runs a QueryBuilder query described by a predicate map and returns the hit paths that do not
 * fall under any path reported as ignored by PathFilteredPostProcess. getClosableQuery wraps the
 * query so that try-with-resources can close it. getAssetsForQuery uses that wrapper with the
 * injected QueryBuilder and filters the hits.
 */
package com.adobe.fmdita.update;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.postprocess.PathFilteredPostProcess;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(UpgradeUtils.class)
@Properties({ @Property(name = "service.description", value = "Utility methods"),
        @Property(name = "service.vendor", value = "Adobe") })
public class UpgradeUtils {
    @Reference
    private PathFilteredPostProcess pathFilteredPostProcess;
    @Reference
    private QueryBuilder queryBuilder;

    // Takes the QueryBuilder as an argument instead of reading the field, so the caller decides
    // which builder runs the query.
    public ClosableQuery getClosableQuery(QueryBuilder queryBuilder, PredicateGroup predicateGroup, Session session) {
        return new ClosableQuery(queryBuilder, predicateGroup, session);
    }

    public Set<String> getAssetsForQuery(Session session, Map<String, String> queryMap) throws RepositoryException {
        // This local variable shadows the field of the same name. The query is closed when the
        // block exits, including when an exception propagates.
        try (ClosableQuery queryBuilder = getClosableQuery(this.queryBuilder, PredicateGroup.create(queryMap),
                session)) {
            final SearchResult result = queryBuilder.getResults();
            // A HashSet collapses duplicate hit paths and keeps no ordering.
            Set<String> ditaAssets = new HashSet<>();
            // Ignored paths are read once per call and matched as plain string prefixes. With
            // "/content/dam/tmp" ignored, both "/content/dam/tmp/a.dita" and
            // "/content/dam/tmpx/b.dita" are left out.
            Set<String> ignoredPaths = pathFilteredPostProcess.getIgnoredPaths(session);
            for (final Hit hit : result.getHits()) {
                final String path = hit.getPath();
                if (!ignoredPaths.stream().anyMatch(path::startsWith)) {
                    ditaAssets.add(hit.getPath());
                }
            }

            return ditaAssets;
        }
    }

    protected void bindPathFilteredPostProcess(final PathFilteredPostProcess paramPathFilteredPostProcess) {
        this.pathFilteredPostProcess = paramPathFilteredPostProcess;
    }

    protected void unbindPathFilteredPostProcess(final PathFilteredPostProcess paramPathFilteredPostProcess) {
        if (this.pathFilteredPostProcess == paramPathFilteredPostProcess) {
            this.pathFilteredPostProcess = null;
        }
    }

    protected void bindQueryBuilder(final QueryBuilder paramQueryBuilder) {
        this.queryBuilder = paramQueryBuilder;
    }

    // The reference is cleared only if it is the instance being removed, so a replacement bound
    // earlier stays in place.
    protected void unbindQueryBuilder(final QueryBuilder paramQueryBuilder) {
        if (this.queryBuilder == paramQueryBuilder) {
            this.queryBuilder = null;
        }
    }
}
