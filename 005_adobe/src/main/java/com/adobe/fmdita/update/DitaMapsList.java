/*
 * Collects the repository paths of every node named *.ditamap beneath a root path by walking its
 * folders one level at a time. listMaps creates the result list and hands it to listMapsUtil. For
 * the current path, listMapsUtil runs one query for maps that are direct children and a second for
 * child folders, then recurses into each folder with the same list and session. Each query is
 * built by its own helper over the injected QueryBuilder and is closed after use.
 */
package com.adobe.fmdita.update;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.update.service.DitaMapsListService;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, immediate = true)
@Service
@Properties({ @Property(name = "service.description", value = "Fetch List of DitaMaps"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "List of DitaMaps"), })
public class DitaMapsList implements DitaMapsListService {
    // Injected by the component runtime through bindQueryBuilder and cleared by
    // unbindQueryBuilder; every query in this class goes through it.
    @Reference
    private QueryBuilder queryBuilder;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    // The result is in depth-first order: a folder's own maps come before those of its subfolders,
    // e.g. /r/a.ditamap, then /r/f/b.ditamap, then /r/f/g/c.ditamap.
    @Override
    public List<String> listMaps(String rootPath, Session session) {
        List<String> ditamaps = new ArrayList<>();
        listMapsUtil(rootPath, ditamaps, session);
        return ditamaps;
    }

    // Each query has its own catch. A failure while listing maps at one level still lets the
    // folder walk continue, and a failure in the folder query keeps the maps already added. Errors
    // are only logged and never reach the caller.
    private void listMapsUtil(String rootPath, List<String> ditamaps, Session session) {
        try (ClosableQuery closableQuery = getQueryForDitaMaps(rootPath, session)) {
            final SearchResult result = closableQuery.getResults();
            for (final Hit hit : result.getHits()) {
                ditamaps.add(hit.getPath());
            }
        } catch (Exception e) {
            log.error("Error collecting ditamaps for {}, {}", rootPath, e.getMessage());
        }

        try (ClosableQuery closableQuery = getQueryForFolders(rootPath, session)) {
            final SearchResult result = closableQuery.getResults();
            for (final Hit hit : result.getHits()) {
                listMapsUtil(hit.getPath(), ditamaps, session);
            }
        } catch (Exception e) {
            log.error("Error collecting ditamaps for {}, {}", rootPath, e.getMessage());
        }
    }

    private ClosableQuery getQueryForDitaMaps(String rootPath, Session session) {
        final Map<String, String> map = new HashMap<>();
        map.put("path", rootPath);
        // path.flat limits hits to direct children of rootPath; deeper levels are reached only
        // through the recursion over folders.
        map.put("path.flat", "true");
        map.put("p.guessTotal", "true");
        map.put("p.nodedepth", "1");
        map.put("nodename", "*.ditamap");
        // A limit of -1 returns all hits instead of one page, so no map is dropped in a large
        // folder.
        map.put("p.limit", "-1");
        return new ClosableQuery(queryBuilder.createQuery(PredicateGroup.create(map), session));
    }

    private ClosableQuery getQueryForFolders(String rootPath, Session session) {
        final Map<String, String> map = new HashMap<>();
        map.put("path", rootPath);
        map.put("path.flat", "true");
        // The three values of this property predicate are OR-ed, so a child of any of the three
        // folder types matches.
        map.put("property", "jcr:primaryType");
        map.put("property.1_value", "nt:folder");
        map.put("property.2_value", "sling:Folder");
        map.put("property.3_value", "sling:OrderedFolder");
        map.put("p.nodedepth", "1");
        map.put("p.limit", "-1");
        return new ClosableQuery(queryBuilder.createQuery(PredicateGroup.create(map), session));
    }

    protected void bindQueryBuilder(final QueryBuilder paramQueryBuilder) {
        this.queryBuilder = paramQueryBuilder;
    }

    // The reference is cleared only if it is the instance being removed, so a replacement bound
    // earlier is kept.
    protected void unbindQueryBuilder(final QueryBuilder paramQueryBuilder) {
        if (this.queryBuilder == paramQueryBuilder) {
            this.queryBuilder = null;
        }
    }
}
